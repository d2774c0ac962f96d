/**
 * Startup sequence run off the UI thread. Each progress++ and repaint advances the splash screen.
 */
final class LoaderThread extends Thread {
    private int value;
    private int index;
    private String text;
    private final SplashCanvas owner;

    LoaderThread(SplashCanvas owner) {
        this.owner= owner;
    }

    public final void run() {
        owner.midlet.store= new BookmarkStore(owner.midlet); //открываем хранилище
        owner.midlet.cityCount=0;
        // Store slot 19 holds the saved city, and Integer.parseInt throws if it is not numeric.
        // City numbers are 1-based.
        value=Integer.parseInt(owner.midlet.store.readValue((byte)19)); //читаем значение указателя маршрута
        if(value>0) owner.midlet.cityIndex=value;
        else if(owner.midlet.cityIndex<0)
            owner.midlet.cityIndex= 1;
        // Cities are the numbered files /1.cit, /2.cit, and so on. The scan stops at the first
        // file that is missing or has one character. lastDates[index-1] comes from the matching
        // .las file, or 0 when it does not parse.
        for(index=1; ; index++) {
            text= owner.midlet.readFile("/" + index + ".cit");
            if(text.length()<=1) break;
            owner.midlet.cityCount++;
            owner.midlet.cityNames.addElement(text);
            text= owner.midlet.readFile("/" + index + ".las");
            if(text.length()>1)
                try {
                    owner.midlet.lastDates[index-1]=Integer.parseInt(text);
                } catch( Exception exception) {
                    owner.midlet.lastDates[index-1]=0;
                }
        }
        owner.title=(String)owner.midlet.cityNames.elementAt(owner.midlet.cityIndex-1);
        // Entry 0 is the cancel item, so city n sits at cityOptions[n].
        owner.midlet.cityOptions= new String[owner.midlet.cityCount+1];
        owner.midlet.cityOptions[0]= "Отмена";
        for(index=0; index<owner.midlet.cityCount; index++)
            owner.midlet.cityOptions[index+1]=(String)owner.midlet.cityNames.elementAt(index);

        owner.midlet.cityNames= null;
        owner.progress++;
        owner.repaint();
        // Per-city data lives in slots 13+7*cityIndex to 19+7*cityIndex, for example 20-26 for
        // city 1. The byte cast stays positive only up to cityIndex 15 (19+105=124). When the
        // stored date is empty or not newer than the bundled .las date, all seven slots are
        // cleared so ScheduleLoader falls back to the bundled files.
        if(owner.midlet.store.readValue((byte)(13+7*owner.midlet.cityIndex)).length()<1 || Integer.parseInt(owner.midlet.store.readValue((byte)(13+7*owner.midlet.cityIndex)))<=owner.midlet.lastDates[owner.midlet.cityIndex-1]) {
            owner.midlet.store.writeValue((byte)(13+7*owner.midlet.cityIndex), "");
            owner.midlet.store.writeValue((byte)(14+7*owner.midlet.cityIndex), "");
            owner.midlet.store.writeValue((byte)(15+7*owner.midlet.cityIndex), "");
            owner.midlet.store.writeValue((byte)(16+7*owner.midlet.cityIndex), "");
            owner.midlet.store.writeValue((byte)(17+7*owner.midlet.cityIndex), "");
            owner.midlet.store.writeValue((byte)(18+7*owner.midlet.cityIndex), "");
            owner.midlet.store.writeValue((byte)(19+7*owner.midlet.cityIndex), "");
        }
        owner.progress++;
        owner.repaint();
        owner.midlet.fromIndex= (Integer.parseInt(owner.midlet.store.readValue((byte)0)));
        owner.midlet.toIndex= (Integer.parseInt(owner.midlet.store.readValue((byte)1)));
        owner.midlet.transportType= (Integer.parseInt(owner.midlet.store.readValue((byte)2)));
        owner.midlet.fontSize= (Integer.parseInt(owner.midlet.store.readValue((byte)3)));
        owner.midlet.menuKey= (Integer.parseInt(owner.midlet.store.readValue((byte)14)));
        owner.midlet.transferMode= (Integer.parseInt(owner.midlet.store.readValue((byte)5)));
        owner.midlet.columnCount= (Integer.parseInt(owner.midlet.store.readValue((byte)6)));
        owner.midlet.variantLimit= (Integer.parseInt(owner.midlet.store.readValue((byte)7)));
        owner.midlet.viewMode= (Integer.parseInt(owner.midlet.store.readValue((byte)9)));
        owner.progress++;
        owner.repaint();
        // A negative stored setting is replaced with its default.
        if(owner.midlet.viewMode<0) owner.midlet.viewMode=0;
        if(owner.midlet.transportType<0) owner.midlet.transportType=1;
        if(owner.midlet.transferMode<0) owner.midlet.transferMode=0;
        if(owner.midlet.fromIndex<0) owner.midlet.fromIndex=7;
        if(owner.midlet.toIndex<0) owner.midlet.toIndex=23;
        if(owner.midlet.columnCount<0) owner.midlet.columnCount=7;
        if(owner.midlet.fontSize<0) owner.midlet.fontSize=1;
        if(owner.midlet.variantLimit<0) owner.midlet.variantLimit=2;
        owner.progress++;
        owner.repaint();
        // Schedule loading needs the store, cityIndex and the per-city slots settled above.
        owner.midlet.scheduleLoader= new ScheduleLoader(owner.midlet);
        owner.midlet.scheduleLoader.load();
        owner.progress++;
        owner.repaint();
        owner.midlet.letterScreen= new LetterListCanvas(owner.midlet);
        owner.progress++;
        owner.repaint();
        owner.midlet.configScreen= new ConfigCanvas(owner.midlet);
        owner.progress++;
        owner.repaint();
        owner.midlet.listScreen= new ListCanvas(owner.midlet);
        owner.progress++;
        owner.repaint();
        owner.midlet.keyedResults= new KeyedListIndex();
        owner.progress++;
        owner.repaint();
        owner.midlet.mainScreen= new RouteCanvas(owner.midlet);
        owner.progress++;
        owner.repaint();
        owner.midlet.aboutScreen= new AboutScreen(owner.midlet);
        owner.progress++;
        owner.repaint();
        owner.midlet.menuScreen= new MenuCanvas(owner.midlet);
        owner.progress++;
        owner.repaint();
        owner.midlet.font= new TextFont(owner.midlet);
        // The route screen is shown only after every screen object exists.
        owner.display.setCurrent(owner.midlet.mainScreen);
    }
}
