/*
 * Runs the update screen for the current city. It draws the saved-data date, a status line and
 * three buttons, and turns key or touch input into check, download, erase or exit actions.
 * Checking and downloading run on ProgressThread workers built with this canvas and a numeric
 * code. startAction takes one response per step from inputBuffer and starts the next worker, and
 * at step 6 it writes all six responses and the date into the city's seven store slots. paint
 * reads lastDateText, lastDate, loadError and busy to choose the status. A touch is only recorded,
 * and it is carried out as FIRE during the next paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Update screen for the current city. It checks for new data, downloads six responses and saves
 * them in the city's store slots.
 */
public final class MenuCanvas extends Canvas {
    /**
     * Indexed by (lastDate%372)/31, which always lies in 0-11 because the remainder is at most
     * 371.
     */
    String monthNames[] = {
        "января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"
    };
    Display display;
    transport midlet;
    private int width;
    private int height;
    /**
     * Percent shown by the progress bar. paint fills width*progress/100 pixels, so 50 on a
     * 176-pixel screen fills 88.
     */
    int progress=0;
    /**
     * Packed date: 31 day values per month and 372 per year, counted from 2006.
     */
    int lastDate;
    private int fontHeight;
    int selectedIndex;
    boolean busy;
    boolean hasNewData;
    boolean loadError;
    /**
     * Holds the latest response. startAction moves it into the buffer for its step before the next
     * request replaces it.
     */
    StringBuffer inputBuffer;
    private StringBuffer stopsBuffer;
    private StringBuffer busBuffer;
    private StringBuffer tramBuffer;
    private StringBuffer trolBuffer;
    private StringBuffer equalityBuffer;
    String savedDate;
    String statusText;
    String lastDateText;
    String progressLabel;
    ProgressThread worker;
    String dateInfo;
    /**
     * Top edges of the three buttons, saved by paint so that pointerPressed hit-tests against the
     * layout drawn last.
     */
    private int updateButtonY;
    private int eraseButtonY;
    private int exitButtonY;
    /**
     * Set by a touch and consumed by the next paint, which runs the FIRE action once and then
     * clears it.
     */
    private boolean actionPending=false;

    MenuCanvas(transport transport) {
        midlet= transport;
        // If switching to full screen throws, the exception is ignored and the normal screen is
        // kept.
        try {
            if(midlet.displayMode==2)  // меняем режим отображения на весь экран
                setFullScreenMode(true);
        } catch(Exception exception) { }
        display= Display.getDisplay(midlet);
    }

    /**
     * Each step keeps the response just received in inputBuffer and starts the next request with
     * ProgressThread code step+2. Step 6 ends the chain.
     */
    final void startAction(int step) {
        boolean saved= true;
        switch(step) {
        case 1: // загрузка (нужно 6 запросов)
            stopsBuffer= inputBuffer;
            progressLabel= "2 из 6";
            worker= new ProgressThread(this,3);
            worker.start();
            break;
        case 2:
            busBuffer= inputBuffer;
            progressLabel= "3 из 6";
            worker= new ProgressThread(this,4);
            worker.start();
            break;
        case 3:
            tramBuffer= inputBuffer;
            progressLabel= "4 из 6";
            worker= new ProgressThread(this,5);
            worker.start();
            break;
        case 4:
            trolBuffer= inputBuffer;
            progressLabel= "5 из 6";
            worker= new ProgressThread(this,6);
            worker.start();
            break;
        case 5:
            equalityBuffer= inputBuffer;
            progressLabel= "6 из 6";
            worker= new ProgressThread(this,7);
            worker.start();
            break;
        case 6: // сохраняем полученные массивы и дату
            // Step 6 writes the buffers in order of arrival to slots 14 to 19 and lastDateText to
            // slot 13. Each buffer is nulled as soon as its text is taken so its memory can be
            // reclaimed. Any exception here, such as an unset buffer, leaves saved false.
            try {
                String s= stopsBuffer.toString();
                stopsBuffer= null; // обнуляем
                midlet.store.writeValue((byte)(14+7*midlet.cityIndex),s); // пишем остановки
                s= busBuffer.toString();
                busBuffer= null;
                midlet.store.writeValue((byte)(15+7*midlet.cityIndex),s);
                s= tramBuffer.toString();
                tramBuffer= null;
                midlet.store.writeValue((byte)(16+7*midlet.cityIndex),s);
                s= trolBuffer.toString();
                trolBuffer= null;
                midlet.store.writeValue((byte)(17+7*midlet.cityIndex),s);
                s= equalityBuffer.toString();
                equalityBuffer= null;
                midlet.store.writeValue((byte)(18+7*midlet.cityIndex),s);
                s= inputBuffer.toString();
                inputBuffer= null;
                midlet.store.writeValue((byte)(19+7*midlet.cityIndex),s);
                midlet.store.writeValue((byte)(13+7*midlet.cityIndex),lastDateText);
            } catch(Exception exception1) {
                saved= false;
            }
            if(saved) {
                hasNewData= false;
                busy= false;
                loadError= false;
                lastDate=Integer.parseInt(lastDateText);
                // With lastDate 400 the text reads day 28 (400%31), month index 0 (28/31) and year
                // 2007 (2006+400/372).
                dateInfo= "Имеем данные от "+lastDate%31+" "+monthNames[(lastDate%372)/31]+" "+(2006+lastDate/372)+"г.";
                // After a successful save the route range is widened to run from the first stop in
                // stopNames to the last one.
                midlet.fromIndex=0;
                midlet.toIndex= midlet.stopNames.size()-1;
            } else {
                // On failure every slot of the city is blanked, so no partial data remains and
                // schedule loading falls back to the bundled files.
                loadError= true;
                midlet.store.writeValue((byte)(13+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(14+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(15+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(16+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(17+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(18+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(19+7*midlet.cityIndex),"");
            }
            repaint();
            midlet.scheduleLoader= new ScheduleLoader(midlet);
            break;
        }
        // Requests collection of the buffers released in this step.
        System.gc();
    }

    /**
     * loadError takes precedence over every other state in paint, so the status keeps reading as a
     * load error until a save succeeds.
     */
    final void markLoadError() {
        loadError= true;
        repaint();
    }

    protected final void paint(Graphics g) {
        width= getWidth();
        height= getHeight();
        fontHeight= midlet.font.getLineHeight();
        g.setColor(0xc8dede);
        g.fillRect(0,0,width,height);
        g.setColor(0x1111ff);
        g.drawRect(0,0,width-1,height-1);
        g.setColor(0xc0c8ff);
        g.fillRoundRect(2,2,width-5,fontHeight+2,2,2);
        g.setColor(0xdd5555);
        g.drawRoundRect(2,2,width-5,fontHeight+2,2,2);
        g.setColor(0xff);
        midlet.font.drawAligned(g,width/2,3,"Обновления",4,1);
        midlet.font.setAlignment(5,1);
        int infoY=midlet.font.drawWrappedPlain(g,2,fontHeight+6,width-4,dateInfo);
        int dialogY=midlet.font.drawWrappedPlain(g,2,infoY+2,width-4,"Информация о последних данных:");
        g.setColor(0);
        // hasNewData is set here from the comparison, so the update button's label and its FIRE
        // action follow the status drawn last. A lastDateText shorter than two characters means no
        // date is known yet.
        if(loadError) statusText= "Ошибка загрузки";
        else if(lastDateText.length()<2) statusText= "Отсутствует";
        else if(lastDate<Integer.parseInt(lastDateText)) {
            statusText= "Данные есть";
            hasNewData= true;
        } else {
            statusText= "Данных нет";
            hasNewData= false;
        }
        midlet.font.drawText(g,2,dialogY+2,statusText);
        midlet.drawButton(g,8,this.updateButtonY=dialogY+fontHeight+4,width-16,fontHeight+6,selectedIndex==0,hasNewData ? "Загрузить" : "Проверить");
        midlet.drawButton(g,8,this.eraseButtonY=dialogY+2*fontHeight+12,width-16,fontHeight+6,selectedIndex==1,"Стереть РМС");//кнопка сброса 
        midlet.drawButton(g,8,this.exitButtonY=dialogY+3*fontHeight+20,width-16,fontHeight+6,selectedIndex==2,"Выход");// кнопка выхода
        // While a worker is busy, the bar and its step label cover the bottom text line.
        if(busy) {
            g.setColor(0xc8dede);
            g.fillRect(0,height-fontHeight,width,fontHeight);
            g.setColor(0x1111ff);
            g.drawRect(0,height-fontHeight-1,width-1,fontHeight);
            g.fillRect(0,height-fontHeight,width*progress/100,fontHeight);
            g.setColor(0);
            midlet.font.drawAligned(g,width/2,height-2,progressLabel,4,2);
        }
        // The flag is cleared first so that the repaint below does not run the action a second
        // time.
        if(actionPending) {
            actionPending= false;
            handleCommand(Canvas.FIRE);
            repaint();
        }
    }

    protected final void pointerPressed(int x, int y) {
        // While busy, touches and keys are ignored, so no second worker can start during a
        // download.
        if(busy) return;
        // Bounds are strict, so a touch on a button's exact edge, or within 8 pixels of the left
        // or right side, only repaints.
        if(x>8 && x<width-8)
            if(y>updateButtonY && y<updateButtonY+fontHeight+6) {
                selectedIndex= 0;
                actionPending= true;
            } else if(y>eraseButtonY && y<eraseButtonY+fontHeight+6) {
                selectedIndex= 1;
                actionPending= true;
            } else if(y>exitButtonY && y<exitButtonY+fontHeight+6) {
                selectedIndex= 2;
                actionPending= true;
            }
        repaint();
    }

    public final void keyPressed(int keyCode) {
        if(busy) return;
        handleCommand(getGameAction(keyCode));
    }

    private void handleCommand(int action) {
        // Codes are Canvas game actions. The selection wraps over the three buttons.
        switch(action) {
        case Canvas.FIRE: // выбор
            switch(selectedIndex) {
            case 0: // загрузка или проверка новых данных
                // A known newer date starts the six-request download with code 2. Otherwise code 1
                // only runs a check.
                if(hasNewData) {
                    progressLabel= "1 из 6";
                    worker= new ProgressThread(this,2);
                    worker.start();
                } else {
                    worker= new ProgressThread(this,1);
                    worker.start();
                }
                break;
            case 1: // пункт  стереть РМС
                // Erasing also resets lastDate to the bundled .las date of this city.
                midlet.store.writeValue((byte)(13+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(14+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(15+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(16+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(17+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(18+7*midlet.cityIndex),"");
                midlet.store.writeValue((byte)(19+7*midlet.cityIndex),"");
                lastDate=midlet.lastDates[midlet.cityIndex-1];
                dateInfo= "Последние данные от "+lastDate%31+" "+monthNames[(lastDate%372)/31]+" "+(2006+lastDate/372)+"г.";
                break;
            case 2: // выход
                // Only the reference is dropped, which does not stop a running thread.
                worker= null;
                display.setCurrent(midlet.mainScreen);
                break;
            }
            break;
        case Canvas.UP:
            selectedIndex--;
            if(selectedIndex<0) selectedIndex=2;
            break;
        case Canvas.DOWN:
            selectedIndex++;
            if(selectedIndex>2) selectedIndex=0;
            break;
        }
        repaint();
    }
}
