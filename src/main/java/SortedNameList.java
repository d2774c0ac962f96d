/*
 * Keeps names ordered by ascending integer priority in two parallel Vectors, with size tracking
 * their length. Names with equal priority stay in insertion order, because insertSorted only stops
 * at a strictly higher priority.
 */
import java.util.Vector;

public final class SortedNameList {
    Vector names;
    Vector priorities;
    int size;
    private int index;

    SortedNameList() {
        this.names = new Vector();
        this.priorities = new Vector();
        this.size = 0;
    }

    final void clear() {
        this.size = 0;
        this.names.removeAllElements();
        this.priorities.removeAllElements();
    }

    /**
     * Returns the name at position; an index outside 0 to size-1 makes Vector throw.
     */
    final Object getItem(int position) {
        return this.names.elementAt(position);
    }

    // Inserts before the first entry with a higher priority, or appends at the end
    final void insertSorted(String name, int priority) {
        this.index = 0;
        while(true) {
            if(this.index >= this.size) {
                this.names.addElement(name);
                this.priorities.addElement(new Integer(priority));
                ++this.size;
                return;
            }

            if(((Integer)this.priorities.elementAt(this.index)).intValue() > priority) {
                break;
            }

            ++this.index;
        }

        this.names.insertElementAt(name, this.index);
        this.priorities.insertElementAt(new Integer(priority), this.index);
        ++this.size;
    }
}
