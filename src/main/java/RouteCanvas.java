import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class RouteCanvas extends Canvas
{
  transport midlet;
  private int selectedItem = 0;        // номер выбранной строки главного экрана
  private int cityItem;                // выбранный пункт из списка городов
  private String selectedRouteName;    // выбранная ячейка обзора
  int routesSearched;
  int routeCount;              // сколько всего маршрутов
  private int columnWidth;             // ширина ячейки
  private int routeTotal;              // число записей о маршрутах при рисовании обзора
  private int cellCount;               // число ячеек в обзоре
  private int verticalCells;           // число ячеек на экране по вертикали
  private int selectedColumn, selectedRow, lastRow, maxColumn, topRow;
  int wrapStart;               // номер первой строки, начиная с которой перенос текста
  private int filterIndex, menuIndex;  // текущие выбранные пункты сортировки и фильтра
  private int colMarker;               // текущий столбец обзора
  private int vertMarker;              // текущая строка обзора
  private int colorMarker;             // маркер цвета
  private int routeType;               // тип текущего маршрута
  private int scrollPos;               // текущая позиция прокрутки
  private int visibleItems;            // количество видимых элементов списка
  private boolean menuOpen, filterOpen, cityOpen;
  // после нажатия пером сначала перерисовать экран, потом выполнить действие
  private boolean actionPending = false, exiting = false;
  private int scrollTrackLength;            // длина полосы прокрутки
  int toStop;
  int fromStop;
  private Vector routeRow;             // запись о маршруте
  SortedNameList routeList;      // список найденных маршрутов
  boolean searching = false;           // идет поиск строки
  private boolean noResults = false;   // при поиске ничего не нашлось
  private int scratchX;                       // внутренняя переменная для хранения координаты
  MatchThread searchWorker;
  private String routeName;
  String pendingRoute;
  private int screenWidth, screenHeight, lineHeight;
  int[] matchBits, fromPositions, toPositions;
  private String[] menuItems =
    {"","Поиск маршрута", "Маршруты", "Город", "Настройки", "Обновления", "об Авторе", "Выход"},
    transportNames = {"Весь транспорт", "Маршрутки", "Трамваи", "Троллейбусы", "Автобусы"},
    filterItems = {"Отмена", "", "", "", ""};
  // сокращения названий видов транспорта
  final String[] abbreviations = {"", "Мар.", "Трм.", "Трл.", "Авт."};
  private static int[] rowColors = // цвета надписей в обзоре
    {0x2030B0, 0x40A030, 0xC01050};


  RouteCanvas(transport parentMidlet)
  {
    midlet = parentMidlet;
    topRow = selectedRow = selectedColumn = cityItem = filterIndex = menuIndex = scrollPos = 0;
    menuOpen = false;
    routeCount = midlet.routes.size();
    // These arrays are sized by the route count at construction.
    matchBits = new int[routeCount];
    fromPositions = new int[routeCount];
    toPositions = new int[routeCount];
    routeList = new SortedNameList();
    // If full screen is not supported, the exception is ignored and the canvas stays in normal
    // mode.
    try // если платформа умеет, переходим в полноэкранный режим
    {
      if (midlet.displayMode == 2) setFullScreenMode(true);      
    }
    catch (Exception e) {}
  }


  protected final void paint(Graphics g)
  {
    boolean noMenuKey = midlet.menuKey == -1; // нет отдельной кнопки меню
    if (exiting) return;

    // The glyph set is reloaded on every paint, so a font size change takes effect on the next
    // repaint.
    if (midlet.fontSize == 1) midlet.font.loadSet(8);
    else if (midlet.fontSize == 2) midlet.font.loadSet(9);
    else midlet.font.loadSet(7);

    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    lineHeight = midlet.font.getLineHeight();
    // Number of overview rows that fit on the screen.
    verticalCells = screenHeight / lineHeight; // ячеек на экране в обзоре

    g.setColor(0xC8DEDE);     // фон главного экрана
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (midlet.viewMode == 0)
    {
      if (routeList.size > 0) // рисуем фон всплывающего списка
      {
        g.setColor(0x29AAA7);
        int listTop = 4 * lineHeight + 12;
        // The bottom line is left free when the M button or the "3 - меню" label is drawn there.
        scrollTrackLength = screenHeight - (noMenuKey || midlet.menuButton ? lineHeight : 0) - listTop;
        visibleItems = scrollTrackLength / (lineHeight + 1);
        g.fillRect(0, listTop, screenWidth, visibleItems * (lineHeight + 1));
      }
      g.setColor(0xDD5555);
      switch (selectedItem)
      {
        case 0: g.fillRect(0, lineHeight + 4, screenWidth, lineHeight + 1); break;
        case 1: g.fillRect(0, 2 * lineHeight + 5, screenWidth, lineHeight + 1); break;
        case 2: g.fillRect(0, 3 * lineHeight + 8, screenWidth, lineHeight + 1); break;        
        default:
          if (routeList.size > 0)
          {
            // если нет переносов текста, подсвечиваем нужную строку на всю его длину            
            if (selectedItem + scrollPos - 3 < wrapStart)
              g.fillRect(0, (lineHeight + 1) * (selectedItem + 1) + 8,
               screenWidth - 3, lineHeight + 1);
          }
          else selectedItem = 2; // если список не заполнялся, но осталась высветка
      }

      // рамки полей "откуда и куда" и строки поиска
      g.setColor(0x405050);
      g.drawRoundRect(1, 1, screenWidth - 3, lineHeight, 2, 2);
      g.drawRoundRect(1, lineHeight + 3, screenWidth - 3, 2 * lineHeight + 2, 2, 2);
      g.drawRoundRect(1, 3 * lineHeight + 8, screenWidth - 3, lineHeight + 1, 2, 2);

      g.setColor(0x6C6C6C);
      // главная рамка
      g.drawRoundRect(0, 0, screenWidth - 1, lineHeight + 2, 3, 3);
      // рамки полей пути и выбора
      g.drawRoundRect(0, lineHeight + 2, screenWidth - 1, 2 * lineHeight + 4, 3, 3);
      g.drawRoundRect(0, 3 * lineHeight + 7, screenWidth - 1, lineHeight + 3, 3, 3);

      g.setColor(0xFF);
      midlet.font.setAlignment(4, 1);
      midlet.font.drawText(g, screenWidth / 2, 1,
        selectedItem == 0 ? "Начальная остановка" :
          selectedItem == 1 ? "Конечная остановка" :
            selectedItem == 2 ? "поиск" : "Найденый маршрут");
      // если нет кнопки меню - рисуем ей замену
      if (noMenuKey)
      {
        midlet.font.drawAligned(g, screenWidth, screenHeight, "3 - меню", 6, 2);
      }
      midlet.font.setAlignment(5, 1);
      if (searching) midlet.font.drawText(g, 3, 3 * lineHeight + 8, "Идет поиск");
      
      else midlet.font.drawText(g, 3, 3 * lineHeight + 8, "поиск");
    
      g.setColor(0);
    
      midlet.font.drawText(g, 4, lineHeight + 4,
        midlet.toIndex < 0 ? "Не загружено" : (String) midlet.stopNames.elementAt(midlet.fromIndex));
      midlet.font.drawText(g, 4, 2 * lineHeight + 4,
        midlet.toIndex < 0 ? "Не загружено" : (String) midlet.stopNames.elementAt(midlet.toIndex));
    
      int textY = 3 * lineHeight + 8;
      if (!searching)
      {
        scratchX = midlet.font.measureWidth("поиск");
        midlet.font.drawText(g, scratchX + 20, textY, transportNames[midlet.transportType]);
        if (selectedItem == 2)
        {
          // стрелки выбора вида транспорта
          int arrowY = textY + (lineHeight == 11 ? -1 : lineHeight == 7 ? -3 : 2);
          int arrowX = screenWidth - 10;
          g.drawLine(scratchX + 16, arrowY + 3, scratchX + 16, arrowY + 11);
          g.drawLine(scratchX + 15, arrowY + 4, scratchX + 15, arrowY + 10);
          g.drawLine(scratchX + 14, arrowY + 5, scratchX + 14, arrowY + 9);
          g.drawLine(scratchX + 13, arrowY + 6, scratchX + 13, arrowY + 8);
          g.drawLine(scratchX + 12, arrowY + 7, scratchX + 12, arrowY + 7);
          g.drawLine(arrowX + 1, arrowY + 3, arrowX + 1, arrowY + 11);
          g.drawLine(arrowX + 2, arrowY + 4, arrowX + 2, arrowY + 10);
          g.drawLine(arrowX + 3, arrowY + 5, arrowX + 3, arrowY + 9);
          g.drawLine(arrowX + 4, arrowY + 6, arrowX + 4, arrowY + 8);
          g.drawLine(arrowX + 5, arrowY + 7, arrowX + 5, arrowY + 7);
          textY = arrowY - (lineHeight == 11 ? -1 : lineHeight == 7 ? -3 : 2);
        }
      }

      if (routeList.size > 0)
      {
        int posY = textY + lineHeight + 3;
        // если выделенная строка переносится, рисуем список начиная с неё
        int startIndex = wrapStart > selectedItem - 3 + scrollPos ? 0 : selectedItem - 3;
    
        // scratchX is a shared scratch field and serves as the row counter here. The list index is
        // scratchX + scrollPos.
        for (scratchX = startIndex; scratchX < Math.min(visibleItems, routeList.size); ++scratchX)
        {
          // если текст переносится - рисовать его функцией переноса
          if (scratchX + scrollPos >= wrapStart)
            // координата Y дополнительно увеличена на 1, чтобы весь текст входил в контур
            posY = 1 + midlet.font.drawWrapped(g, 2, posY, screenWidth - 3,
              (String) routeList.getItem(scratchX + scrollPos),
              selectedItem == 3 + scratchX ? 0xDD5555 : -1);
          else
          {
            midlet.font.drawText(g, 2, posY, (String) routeList.getItem(scratchX + scrollPos));
            posY += lineHeight + 1;
          }
        }
        int trackTop = 4 * lineHeight + 12;
        int trackBottom = (lineHeight + 1) * visibleItems + trackTop - 1;
        g.setColor(0x7FA3BF);
        g.drawLine(screenWidth - 3, trackTop, screenWidth - 3, trackBottom);
        g.setColor(0x97BBD7);
        g.drawLine(screenWidth - 2, trackTop, screenWidth - 2, trackBottom);
        g.setColor(0xBFD7EF);
        g.drawLine(screenWidth - 1, trackTop, screenWidth - 1, trackBottom);
        g.setColor(0xDFF3F7);
        g.drawLine(screenWidth, trackTop, screenWidth, trackBottom);

        // рисуем бегунок прокрутки списка
        if (routeList.size > visibleItems)
        {
          // The thumb's length is proportional to the visible share of the list. A 100 px track
          // with 5 of 20 items gives 25 px, and scrollPos 4 puts its top 20 px below trackTop.
          scratchX = (trackBottom - trackTop) * visibleItems / routeList.size;
          int scrollerTop = (trackBottom - trackTop) * scrollPos / routeList.size + trackTop;
          scratchX += scrollerTop;
          g.setColor(0xBFC3F7);
          g.drawLine(screenWidth - 3, scrollerTop, screenWidth - 3, scratchX);
          g.setColor(0x6F6FF7);
          g.drawLine(screenWidth - 2, scrollerTop, screenWidth - 2, scratchX);
          g.setColor(0x373BEF);
          g.drawLine(screenWidth - 1, scrollerTop, screenWidth - 1, scratchX);
          g.setColor(0x1010D7);
          g.drawLine(screenWidth, scrollerTop, screenWidth, scratchX);
        }
      }
      else if (noResults)
      {
        g.setColor(0xFF);
        midlet.font.drawAligned(g, 2, textY + lineHeight + 10,
        "Ничего не найдено", 5, 1);
      }
    }
    else // обзор маршрутов выбранного вида
    {
      g.setColor(0xEE1111);
      g.drawRect(0, 0, screenWidth - 1, screenHeight - 1); // рамка

      cellCount = colMarker = vertMarker = 0;
      maxColumn = midlet.columnCount - 1;
      columnWidth = screenWidth / midlet.columnCount;
      routeTotal = midlet.routes.size();

      midlet.font.setAlignment(4, 1);
      for (scratchX = colorMarker = 0; scratchX < routeTotal; ++scratchX)
      {
        routeRow = (Vector)midlet.routes.elementAt(scratchX);
        routeType = ((Integer) routeRow.elementAt(1)).intValue();
        // Only records whose type / 100 equals the current view mode are shown, and those with
        // type % 100 == 2 are skipped.
        if ((routeType % 100 == 2) || (midlet.viewMode != routeType / 100)) continue;

        routeName = (String) routeRow.elementAt(0);

        // colorMarker advances for every shown record, including those scrolled above topRow, so a
        // route keeps its colour while scrolling.
        g.setColor(rowColors[colorMarker++ % 3]);
        // координаты по вертикали вводятся с учетом текущего видимого диапазона.        

        if (vertMarker >= topRow)
        {
          // The highlighted cell's name is remembered here, and FIRE in the overview opens this
          // route.
          if (colMarker == selectedColumn && vertMarker == selectedRow)
          {
            selectedRouteName = routeName;
            g.setColor(0xDD5555); // выделение текущей ячейки в обзоре
            g.fillRect(colMarker * columnWidth, lineHeight * (vertMarker - topRow), columnWidth, lineHeight);
            g.setColor(0);
          }
          midlet.font.drawText(g, colMarker * columnWidth + columnWidth / 2,
            lineHeight * (vertMarker - topRow), routeName);
          ++cellCount;
        }
        ++colMarker;

        if (colMarker == midlet.columnCount)
        {
          colMarker = 0;
          ++vertMarker;
        }
      }
      // проверка последней строки, смещение фокуса выделения при неполной
      // последней строке
      lastRow = vertMarker - (colMarker == 0 ? 1 : 0);
      // When the selection is on a short last row, the column is pulled back onto a filled cell
      // and painting restarts. maxColumn also limits LEFT/RIGHT wrapping on that row.
      if ((lastRow == selectedRow) && (colMarker > 0))
      {
        if (selectedColumn >= colMarker)
        {
          selectedColumn = colMarker - 1;
          this.repaint();
          return;
        }
        maxColumn = colMarker - 1;
      }
    }

    // кнопка меню рисуется поверх остального
    if (midlet.menuButton && !searching)
    {
      midlet.drawButton(g, 0, screenHeight - lineHeight - 3, midlet.font.measureWidth("M") + 5,
        lineHeight + 3, false, "M");
    }

    if (menuOpen) // рисуется поверх всего
    {
      // The first menu entry's label reflects the current transfer setting.
      menuItems[0] = midlet.transferMode == 1 ? "Без пересадок" : "С пересадкой";
      drawPopup(g, menuItems, menuIndex);
    }

    if (filterOpen) // рисуется поверх всего
    {
      // Disabled types are shown as "---" and cannot be chosen.
      filterItems[1] = midlet.minibusEnabled ? transportNames[1] : "---";
      filterItems[2] = midlet.tramEnabled ? transportNames[2] : "---";
      filterItems[3] = midlet.trolleyEnabled ? transportNames[3] : "---";
      filterItems[4] = midlet.busEnabled ? transportNames[4] : "---";
      drawPopup(g, filterItems, filterIndex);
    }

    if (cityOpen)
    {
      drawPopup(g, midlet.cityOptions, cityItem);
    }

    // A pointer press only sets actionPending. This way the new selection is painted once before
    // FIRE is handled, and then the screen is repainted with the result.
    if (actionPending) // сначала перерисовка, потом действие
    {
      actionPending = false;
      handleAction(Canvas.FIRE);
      this.repaint();
    }
  }


  private boolean isTypeEnabled(int type)
  {
    // Only type % 5 is tested, and 0 (all transport) is always allowed, which guarantees that the
    // LEFT and RIGHT search loops terminate.
    switch(type % 5)
    {
      case 1: return midlet.minibusEnabled;
      case 2: return midlet.tramEnabled;
      case 3: return midlet.trolleyEnabled;
      case 4: return midlet.busEnabled;
      default:return true;
    }
  }


  public final void keyPressed(int keyCode)
  {
    // The dedicated menu key toggles the menu only while no other popup is open. Key 3 does the
    // same on devices without it.
    if ((midlet.menuKey != -1) && (midlet.menuKey == keyCode) && !filterOpen && !cityOpen)
    {
      menuOpen = !menuOpen; //переключение видимости меню
    }
    else switch(keyCode)
    {
      case Canvas.KEY_NUM3: if (!filterOpen && !cityOpen) menuOpen = !menuOpen; break;
      case Canvas.KEY_NUM1:
        if (routeList.size > 0)
        {
          // Key 1 jumps to the first found route, but only when there are results.
          selectedItem = 3; // смещаемся сразу в поле вспывшего списка
          scrollPos = 0;        // прыгаем на первую позицию в списке
        }
        break;
      default: handleAction(getGameAction(keyCode));
    }
    this.repaint();
  }


  /**
   * Handles one game action for whichever popup or screen mode is active. Key and pointer input
   * both go through here.
   */
  private void handleAction(int action)
  {
    switch(action)
    {
      case Canvas.UP:
        if (menuOpen)
        {
          // The menu has 8 entries (0..7) and the filter has 5 (0..4). Both wrap around.
          if (menuIndex > 0) --menuIndex;
          else menuIndex = 7; // съезд на нижний край
        }
        else if (filterOpen)
        {  
          if (filterIndex > 0) --filterIndex;
          else filterIndex = 4; // съезд на нижний край
        }
        else if (cityOpen)
        {  
          if (cityItem > 0) --cityItem;
          else cityItem = midlet.cityCount; // съезд на нижний край
        }
        else if (midlet.viewMode == 0)
        {
          if (selectedItem > 0)
          {
            // на первой строке списка при ненулевой прокрутке сдвигаем список
            if ((selectedItem == 3) && (scrollPos > 0))
            {
              --scrollPos;
            }
            else --selectedItem;
          }
        }
        else
        {
          // вверх из первой строки переходим в самый низ
          selectedRow = (selectedRow == 0) ? lastRow : selectedRow - 1;
          if (selectedRow < topRow)
          {
            topRow = selectedRow;
          }
          else if (selectedRow >= topRow + verticalCells) // выделение ушло за нижнюю границу
          {
            // When wrapping from the top to lastRow, the window is placed so lastRow sits on the
            // bottom screen line. With lastRow 12 and 5 visible cells, topRow becomes 8.
            topRow = lastRow - verticalCells + 1; // принудительно вниз
          }
        }
      break;

      case Canvas.DOWN:
        if (menuOpen)
        {
          if (menuIndex < 7) ++menuIndex;
          else menuIndex = 0; // съезд на верхний край
        }
        else if (filterOpen)
        {
          if (filterIndex < 4) ++filterIndex;
          else filterIndex = 0; // съезд на верхний край
        }
        else if (cityOpen)
        {
          if (cityItem < midlet.cityCount) ++cityItem;
          else cityItem = 0; // съезд на верхний край
        }
        else if (midlet.viewMode == 0)
        {
          if (selectedItem < 2)
          {
            ++selectedItem;
          }
          else if (routeList.size > 0)
          {
            // пока выделение в пределах видимых строк - двигаем выделение, иначе прокручиваем
            if (selectedItem - visibleItems < 2)
            {
              if (selectedItem - routeList.size < 2) ++selectedItem;
            }
            else if (visibleItems + scrollPos < routeList.size)
            {
              ++scrollPos;
            }
          }
        }
        else
        {
          // вниз из последней строки переходим в самый верх
          selectedRow = (selectedRow == lastRow) ? 0 : selectedRow + 1;
          if (selectedRow < topRow)
          {
            topRow = selectedRow;
          }
          else if (selectedRow >= topRow + verticalCells)
          {
            ++topRow;
          }
        }
        break;

      case Canvas.LEFT:
        if ((menuOpen || filterOpen || cityOpen));
        else if (midlet.viewMode > 0)
        {
          selectedColumn = (selectedColumn == 0) ? maxColumn : selectedColumn - 1;
        }
        else if (selectedItem == 2) // влево/вправо транспорт
        {
          // Adding 4 steps back by one modulo 5 without going negative. The loop keeps stepping
          // back past disabled types, and isTypeEnabled(0) is always true, so it stops at "Весь
          // транспорт" at worst. With type 3 and trams off: 7 → 6, and 6 % 5 = 1.
          midlet.transportType += 4;
          while (!isTypeEnabled(midlet.transportType)) midlet.transportType--;
          midlet.transportType = midlet.transportType % 5;
          routeList.clear();
          noResults = false;
        }
        // прокрутка списка найденых маршрутов
        else if (selectedItem > 2 && scrollPos > 0)
        {
          // Paging keeps one row of overlap with the previous page and never scrolls above the
          // top.
          scrollPos -= visibleItems - 1;
          if (scrollPos < 0) scrollPos = 0;
        }
      break;

      case Canvas.RIGHT:
        if ((menuOpen || filterOpen || cityOpen));
        else if (midlet.viewMode > 0)
        {
          selectedColumn = (selectedColumn == maxColumn)? 0 : selectedColumn + 1;
        }
        else if (selectedItem == 2) // влево/вправо транспорт
        {
          // Steps forward past disabled types. Because type 0 is always enabled, the loop ends by
          // 5 at the latest, and the % 5 brings it back into 0..4.
          midlet.transportType++;
          while (!isTypeEnabled(midlet.transportType)) midlet.transportType++;
          midlet.transportType = midlet.transportType % 5;
          routeList.clear();
          noResults = false;
        }
        else if (selectedItem > 2 && visibleItems < routeList.size)
        {
          scrollPos += visibleItems - 1;
          // Clamps the position so the last page is always full.
          if (scrollPos + visibleItems > routeList.size)
            scrollPos = routeList.size - visibleItems;
        }
      break;

      case Canvas.FIRE:
        if (menuOpen)
        {
          // Any choice in the main menu discards search results and moves the selection back to
          // the first field.
          routeList.clear();
          noResults = false;
          selectedItem = 0;
          switch (menuIndex)
          {
            case 0:
              // Toggles between 0 and 1 and stores the result in record 5.
              midlet.transferMode = 1 - midlet.transferMode;
              midlet.store.writeValue((byte)5, midlet.transferMode + "");
            break;
            case 1: midlet.viewMode = 0;
              midlet.store.writeValue((byte)9, midlet.viewMode + "");
            break;
            case 2: filterOpen = true; break;
            case 3: cityOpen = true; break;
            case 4:
              midlet.configScreen.screen = 0;
              midlet.configScreen.selectedIndex = 0;
              midlet.configScreen.focusArea = 1;
              midlet.configScreen.maxIndex = 2;
              midlet.configScreen.display.setCurrent(midlet.configScreen);
              midlet.configScreen.fontChoice = midlet.fontSize;
              midlet.configScreen.columnChoice = midlet.columnCount;
              midlet.configScreen.variantChoice = midlet.variantLimit;
              midlet.configScreen.keyChoice = midlet.menuKey;
            break;
            case 5:
              midlet.menuScreen.statusText = "";
              midlet.menuScreen.lastDateText = "";
              midlet.menuScreen.progress = 0;
              midlet.menuScreen.busy = false;
              midlet.menuScreen.hasNewData = false;
              midlet.menuScreen.loadError = false;
              // Each city has its own date record, 13 + 7·cityIndex, so cityIndex 1 reads
              // record 20. A value shorter than three characters falls back to
              // lastDates[cityIndex - 1], which requires cityIndex to be at least 1.
              midlet.menuScreen.savedDate = midlet.store.readValue(
                (byte)(13 + 7 * midlet.cityIndex));
              // если дата не сохранена, берем значение по умолчанию для города
              if (midlet.menuScreen.savedDate.length() < 3)
                midlet.menuScreen.lastDate =
                  midlet.lastDates[midlet.cityIndex - 1];
              else midlet.menuScreen.lastDate = Integer.parseInt(midlet.menuScreen.savedDate);
              // lastDate packs a date as day + 31·month + 372·(years since 2006). For example, 400
              // gives day 400 % 31 = 28, month index (400 % 372) / 31 = 0 and year 2006 + 400 /
              // 372 = 2007.
              midlet.menuScreen.dateInfo = "Последние данные от " + midlet.menuScreen.lastDate % 31 + " "
                + midlet.menuScreen.monthNames[midlet.menuScreen.lastDate % 372 / 31] + " "
                + (2006 + midlet.menuScreen.lastDate / 372) + "г.";
              midlet.menuScreen.display.setCurrent(midlet.menuScreen);
            break;
            case 6: midlet.aboutScreen.display.setCurrent(midlet.aboutScreen); break;
            // exiting is set before destroyApp so any later paint draws nothing. The return skips
            // closing the menu.
            case 7: exiting = true; midlet.destroyApp(true); return;
          }
          menuOpen = false;
          return;
        }
        else if (filterOpen)
        {
          // "Отмена" (index 0) and disabled transport types only close the popup.
          if (filterIndex > 0 &&
            ((filterIndex == 1 && midlet.minibusEnabled) ||
             (filterIndex == 2 && midlet.tramEnabled) ||
             (filterIndex == 3 && midlet.trolleyEnabled) ||
             (filterIndex == 4 && midlet.busEnabled)))
          {
            midlet.viewMode = filterIndex;
            midlet.store.writeValue((byte)9, midlet.viewMode + "");
            // A new view mode starts with the overview at the top-left cell.
            selectedColumn = topRow = selectedRow = 0;
          }
          filterOpen = false;
          return;
        }
        else if (cityOpen)
        {
          if (cityItem > 0)
          {
            midlet.cityIndex = cityItem;
            midlet.store.writeValue((byte)19, midlet.cityIndex + "");
            selectedColumn = topRow = selectedRow = 0;
            // Changing the city resets the stops: the start becomes the first entry and the
            // end the last, and both are stored in records 0 and 1.
            midlet.scheduleLoader.load();
            midlet.store.writeValue((byte)0, (midlet.fromIndex = 0) + "");
            midlet.store.writeValue((byte)1, (midlet.toIndex = midlet.stopNames.size() - 1) + "");
            midlet.letterScreen.initLetters();
          }
          cityOpen = false;
          return;
        }
        else if (midlet.viewMode > 0)
        {
          // вызов экрана остановок
          midlet.listScreen.loadList(selectedRouteName, 0);
        }
        else switch (selectedItem)
        {
          case 0:
          // The stop picker opens only once stop names are loaded. A negative toIndex means
          // nothing is loaded, as shown on the main screen.
          case 1: if (midlet.toIndex >= 0)
                  {
                    routeList.clear();
                    noResults = false;
                    Display.getDisplay(midlet).setCurrent(midlet.letterScreen);
                    midlet.letterScreen.selectedIndex = -1;
                  }
                  return;

          case 2:
            routeList.clear();
            midlet.store.writeValue((byte)2, midlet.transportType + "");
            searching = true;
            // noResults is set before the worker starts, so "Ничего не найдено" shows unless the
            // search fills routeList.
            noResults = true;
            scrollPos = 0;
            searchWorker = new MatchThread(this);
            searchWorker.start();
            break;
          default:
            if (routeList.size > 0)
            {
              // A screen row maps to list index scrollPos + (selectedItem - 3).
              pendingRoute = (String)routeList.getItem(scrollPos + selectedItem - 3);
              if (pendingRoute.charAt(0) != '\u0412') midlet.listScreen.loadList(pendingRoute, 1);
              return;
            }
        }
      break;

      default: break;
    }
  }


  protected final void pointerPressed(int x, int y)
  {
    if (!searching)
    {
      // нажатие на кнопку меню в левом нижнем углу
      if ((y > screenHeight - lineHeight - 3) && (x < midlet.font.measureWidth("M") + 5))
      {
        if (!filterOpen && !cityOpen) menuOpen = !menuOpen;
        this.repaint();
        return;
      }
      if (!menuOpen && !filterOpen && !cityOpen)
      {
        if (midlet.viewMode > 0)
        {
          // в виде обзора найдем ячейку по тычку вычислением её индекса
          if ((y / lineHeight * midlet.columnCount + x / columnWidth) >= cellCount) return;
          selectedColumn = x / columnWidth;
          selectedRow = topRow + y / lineHeight;
        }
        else
        {
          // переводим точку из пиксельных координат экрана
          if (y < lineHeight + 4)
          {
            // выше поля начальной остановки
          }
          else if (y < 2 * lineHeight + 4) selectedItem = 0;
          else if (y < 3 * lineHeight + 8) selectedItem = 1;
          else if (y < 4 * lineHeight + 11)
          {
            int searchWidth = midlet.font.measureWidth("поиск"); // смещение к транспорту
            selectedItem = 2;
            // попадание в стрелки переключения транспорта
            if (x > searchWidth)
            {
              if (x >= searchWidth + 12 && x <= searchWidth + 16)
                this.handleAction(Canvas.LEFT);
              else if (x >= screenWidth - 9 && x <= screenWidth - 5)
                this.handleAction(Canvas.RIGHT);
              this.repaint();
              return;
            }
          }
          else if (routeList.size == 0) // клик по пустому списку маршрутов
          {
            return;
          }
          else if (x >= (screenWidth - 5)) // клик по полосе прокрутки
          {
            // Maps the tap's offset below the track top proportionally onto 0..size-visibleItems,
            // and adding half the track length rounds to the nearest position. For example, size
            // 20, visibleItems 5, offset 60 and track 100 give (15·60 + 50) / 100 = 9. A tap below
            // the track, or on a list shorter than the view, is held within that range.
            scrollPos = ((routeList.size - visibleItems) * (y - 4 * lineHeight - 12) + scrollTrackLength / 2) / scrollTrackLength;
            if (scrollPos + visibleItems > routeList.size) scrollPos = routeList.size - visibleItems;
            if (scrollPos < 0) scrollPos = 0;
            this.repaint();
            return;
          }
          else
          {
            // List rows are lineHeight + 1 high and start below the search field, and the +1 makes
            // the first row number 1. With lineHeight 10, y 60 gives (60 - 51) / 11 + 1 = 1, which
            // becomes selectedItem 3.
            int row = (y - 4 * lineHeight - 11) / (lineHeight + 1) + 1;
            if (row > visibleItems || row > routeList.size) return;
            selectedItem = row + 2;
          }
        }
      } // popup
      else
      {
        // номер пункта всплывающего окна под указателем
        int value = -1;
        // The popup bounds come from the most recent drawPopup, so a tap is measured against what
        // is on screen. The value is the row under the pointer.
        if (x >= popupLeft && x <= popupRight && y >= popupTop && y <= popupBottom)
          value = (y - popupTop) / lineHeight;

        if (value == -1) return;
        if (menuOpen) menuIndex = value;
        else if (filterOpen) filterIndex = value;
        else if (cityOpen) cityItem = value;
      }
    }
    // Reached for every accepted tap outside the special cases above, so the tapped item is also
    // activated after being highlighted. A tap during a search activates nothing.
    actionPending = !searching;
    this.repaint();
  }


  /**
   * Dragging scrolls only the found-routes list, and only along the right-hand strip within the
   * list area.
   */
  protected final void pointerDragged(int x, int y)
  {
    if (searching || menuOpen || filterOpen || cityOpen || midlet.viewMode > 0
       || routeList.size == 0);
    else if (y > (4 * lineHeight + 11) && y < screenHeight - lineHeight - 3 && x > screenWidth - 5)
    {
      // Same proportional mapping as a tap on the scroll strip, so dragging and tapping land on
      // the same position.
      scrollPos = ((routeList.size - visibleItems) * (y - 4 * lineHeight - 12) + scrollTrackLength / 2) / scrollTrackLength;
      if (scrollPos < 0) scrollPos = 0;
      this.repaint();
    }
  }


  private int popupLeft, popupRight, popupTop, popupBottom; // размеры прямоугольника модального окна
  // всплывающее окно с подсветкой выбранного пункта
  private void drawPopup(Graphics g, String[] items, int selected)
  {
    int size, height = (size = items.length) * lineHeight, width = 0;
    for (int i = 0, w; i < size; ++i)
      if ((w = midlet.font.measureWidth(items[i])) > width) width = w;
    width += 10;
    int
      x = (screenWidth - width) / 2 - 5,
      y = (screenHeight - height) / 2 - 5;
    popupTop = y + 6;
    g.setColor(0xC0C8FF); // фон
    g.fillRoundRect(x, y, width + 10, height + 10, 5, 5);
    g.setColor(0xDD5555); // рамка
    g.drawRoundRect(x, y, width + 10, height + 10, 5, 5);
    // подсветка выбранного пункта
    g.fillRect(popupLeft = x + 3, popupTop + selected * lineHeight, width + 4, lineHeight);
    g.setColor(0xFF);
    popupRight = popupLeft + width + 4;
    popupBottom = popupTop + height;

    x = screenWidth / 2;
    // The first item is drawn at y + 5: the loop adds lineHeight before every line.
    y -= lineHeight - 5;
    midlet.font.setAlignment(4, 1);
    for (int i = 0; i < size; ++i) midlet.font.drawText(g, x, y += lineHeight, items[i]);
  }


  final void selectStop(int newStopIndex) // сохраняет выбранную остановку и переходит к следующему полю
  {
    // selectedItem 0 stores the start stop in record 0. Any other value stores the end stop in
    // record 1.
    if (selectedItem == 0) midlet.store.writeValue((byte)0, (midlet.fromIndex = newStopIndex) + "");
    else midlet.store.writeValue((byte)1, (midlet.toIndex = newStopIndex) + "");
    // After the start stop the focus moves to the end stop, and after the end stop it moves to the
    // search field.
    selectedItem = selectedItem == 0 ? 1 : 2;
    this.repaint();
  }
}
