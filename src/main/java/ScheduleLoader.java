import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the in-memory schedule for app.cityIndex. Each data set is read from its store slot
 * first, and the bundled file under "/<cityIndex>/" is read when the stored text is too short.
 */
final class ScheduleLoader {
    private transport app;
    private String text="";
    private String path;
    private int flag;
    private int index;
    private int value;
    private Vector entry;
    private Calendar calendar= Calendar.getInstance();

    ScheduleLoader(transport app) {
        this.app= app;
    }

    /**
     * Store slot numbers are base+7*cityIndex, so each city owns a block of seven slots.
     */
    final void load() {   //функция обработки всех массивов с данными
        path= "/"+app.cityIndex;//ищем путь к массиву данных
        app.stopNames= null;
        app.stopNames= new Vector();
        app.routes= null;
        app.routes= new Vector();
        app.equalStops= null;
        app.equalStops= new Hashtable();
        text= app.store.readValue((byte)(14+7*app.cityIndex));//список остановок
        if(text.length()<3) text=app.readFile(path+"/stoping.dat");//если массив стоянок пустой
        parseLines(text);//получаем список остановок
        text= app.store.readValue((byte)(15+7*app.cityIndex));//массив автобусов
        if(text.length()<3) text=app.readFile(path+"/busing.dat");
        if(text.length()>3) {
            // Each schedule row's second field gets a per-type offset. A row with key 5 becomes
            // 105 here, 205 for trams, 305 for trolleybuses and 405 for autob.dat.
            parseSchedule(text,100);//добавляем +100 ключ
            app.minibusEnabled= true;
        } else app.minibusEnabled= false;
        text= app.store.readValue((byte)(16+7*app.cityIndex));//массив трамваев
        if(text.length()<10) text=app.readFile(path+"/tram.dat");
        if(text.length()>0) {
            parseSchedule(text,200);//добавляем +200
            app.tramEnabled= true;
        } else app.tramEnabled= false;
        text= app.store.readValue((byte)(18+7*app.cityIndex));//массив троллейбусов
        if(text.length()<10) text=app.readFile(path+"/trol.dat");
        if(text.length()>0) {
            parseSchedule(text,300);//добавляем +300
            app.trolleyEnabled= true;
        } else app.trolleyEnabled= false;
        text= app.store.readValue((byte)(19+7*app.cityIndex));//массив из autob.dat
        if(text.length()<10) text=app.readFile(path+"/autob.dat");
        if(text.length()>0) {
            parseSchedule(text,400);//добавляем +400
            app.busEnabled= true;
        } else app.busEnabled= false;
        text= app.store.readValue((byte)(17+7*app.cityIndex));//пары ключ-значение из equality.dat
        if(text.length()<3) text=app.readFile(path+"/equality.dat");
        if(text.length()>0) parseKeyValues(text);
        // Hours 16-19, 23, 0 and 1 give flag 1, and every other hour gives flag 0.
        flag= calendar.get(Calendar.HOUR_OF_DAY); //берем время из календаря
        if(flag>15 && flag<20 || flag>22 || flag<2) flag= 1; else flag=0;
        // Tram keys 208 and 209 are alternatives. Flag 0 turns 208 rows into 201 and drops 209
        // rows, and flag 1 does the reverse. Walking backwards keeps the indices of unvisited rows
        // valid after a removal.
        for(index= app.routes.size()-1;index>=0;index--) {//идем с конца, чтобы удалять элементы
            entry= (Vector)app.routes.elementAt(index);
            value=((Integer)entry.elementAt(1)).intValue(); // ключ типа маршрута
            if(value==208)
                if(flag==0) entry.setElementAt(Integer.valueOf("201"),1);//заменяем ключ на 201
                else app.routes.removeElement(entry);//удаляем элемент из вектора
            else if(value==209)
                if(flag==1) entry.setElementAt(Integer.valueOf("201"),1);
                else app.routes.removeElement(entry);
        }
    }

    /**
     * Each non-empty line becomes one stop name, and '\r' is dropped so CRLF text parses the same.
     * Text after the last '\n' is not added.
     */
    private void parseLines(String data) {//парсим список остановок
        char chars[]= data.toCharArray(); //концвертируем текст в массив char
        int length= chars.length; //длина массива
        StringBuffer strbuffer= new StringBuffer();
        // Fewer than 3 characters means there is no stop list, which is marked by toIndex -1.
        if(length<3) app.toIndex= -1;
        for(int i=0; i< length; i++) {
            if(chars[i]=='\r') continue;
            if(chars[i]=='\n'){
                if(strbuffer.length()>0)
                    app.stopNames.addElement(strbuffer.toString());//заносим остановку
                strbuffer.setLength(0);
                continue;
            }
            strbuffer.append(chars[i]);
        }

    }

    /**
     * In each row the first field stays a String and the rest go through Integer.valueOf, which
     * throws NumberFormatException on a non-numeric field. A row is stored only at its '\n' and
     * only with at least two fields, so a final row without a newline is not added.
     */
    private void parseSchedule(String data, int keyOffset) { // парсим расписание и массив с данными
        Vector vector= new Vector();
        boolean firstField= true;
        int key;
        char chars[]= data.toCharArray();//расписание  символьный массив
        int length=chars.length; //длина расписания
        StringBuffer strbuffer= new StringBuffer();// строка
        for(int i=0; i< length; i++){
            if(chars[i]=='\r') continue;
            if(chars[i]==','||chars[i]=='\n'){ // если найдена запятая или конец строки
                if(strbuffer.length()>0)
                    if(firstField) {
                        firstField= false;
                        vector.addElement(strbuffer.toString());
                    } else
                        vector.addElement(Integer.valueOf(strbuffer.toString()));
                strbuffer.setLength(0);
                if(chars[i]=='\n' && vector.size()>1) {
                    key= ((Integer)vector.elementAt(1)).intValue()+keyOffset;  //здесь добавляются ключи
                    vector.setElementAt(new Integer(key),1);
                    app.routes.addElement(vector);
                }
                // Every line ends its row, so a line of one field is dropped and the next starts anew.
                if(chars[i]=='\n') {
                    vector= new Vector();
                    firstField= true;
                }
                continue;
            }
            strbuffer.append(chars[i]);
        }

    }

    /**
     * Only the first two fields of a line are used, as key and value. Further fields are ignored,
     * a line with one field is dropped, and a repeated key overwrites the earlier value.
     */
    private void parseKeyValues(String data) { // парсим пары ключ-значение
        Vector vector= new Vector();
        char chars[]= data.toCharArray();
        int length= chars.length;
        StringBuffer strbuffer= new StringBuffer();
        for(int i=0; i<length; i++) {
            if(chars[i]=='\r') continue;
            if(chars[i]==','||chars[i]=='\n'){
                if(strbuffer.length()>0) {
                    vector.addElement(strbuffer.toString());
                    strbuffer.setLength(0);
                }
                if(chars[i]=='\n') {
                    if(vector.size()>1)
                        app.equalStops.put(vector.elementAt(0),vector.elementAt(1));
                    vector.removeAllElements();
                }
                continue;
            }
            strbuffer.append(chars[i]);
        }
        
    }
}
