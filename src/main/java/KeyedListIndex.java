/*
 * Keeps a fixed number of slots, each holding a key, a priority and two lists of distinct strings.
 * Slots are ordered by ascending priority, with free slots (priority 999) after the used ones.
 * setCapacity must run before add; until then count is 0 and add stores nothing. add merges a name
 * and value into a slot with the same key and priority, or else inserts a new slot, pushing the
 * last used slot out when all slots are full.
 */
import java.util.Vector;

final class KeyedListIndex {
    Vector[] nameLists;
    Vector[] valueLists;
    int[] keys;
    int[] priorities;
    private int count;
    /**
     * Loop counters are kept as fields, so calls on one instance must not overlap.
     */
    private int loopIndex;
    private int shiftIndex;

    KeyedListIndex() {
        this.count = 0;
    }

    // A priority of 999 marks a free slot
    final void setCapacity(int capacity) {
        // Arrays are reused when the capacity is unchanged; resetting the priorities is enough to
        // free every slot.
        if(this.count != capacity) {
            this.nameLists = new Vector[capacity];
            this.valueLists = new Vector[capacity];
            this.keys = new int[capacity];
            this.priorities = new int[capacity];
            this.count = capacity;
        }

        this.loopIndex = 0;
        while(this.loopIndex < this.count) {
            this.priorities[this.loopIndex] = 999;
            ++this.loopIndex;
        }
    }

    // Merges into a used slot with the same key and priority, otherwise inserts keeping ascending priority
    final void add(String name, int key, String value, int priority) {
        this.loopIndex = 0;
        while(true) {
            if(this.loopIndex >= this.count) {
                this.loopIndex = 0;
                while(true) {
                    if(this.loopIndex >= this.count) {
                        return;
                    }

                    // The strict comparison puts a new slot after existing ones of equal priority.
                    // A priority of 999 or more is dropped, as is one not below any stored
                    // priority when every slot is full.
                    if(priority < this.priorities[this.loopIndex]) {
                        break;
                    }

                    ++this.loopIndex;
                }

                // Used slots shift one place right from the end. For example, priorities 1, 2, 3
                // plus a new 2 with another key give 1, 2, 2, and the old 3 is lost.
                this.shiftIndex = this.count - 1;
                while(this.shiftIndex > this.loopIndex) {
                    if(this.priorities[this.shiftIndex - 1] < 999) {
                        this.nameLists[this.shiftIndex] = this.nameLists[this.shiftIndex - 1];
                        this.valueLists[this.shiftIndex] = this.valueLists[this.shiftIndex - 1];
                        this.keys[this.shiftIndex] = this.keys[this.shiftIndex - 1];
                        this.priorities[this.shiftIndex] = this.priorities[this.shiftIndex - 1];
                    }

                    --this.shiftIndex;
                }

                this.nameLists[this.loopIndex] = new Vector();
                this.valueLists[this.loopIndex] = new Vector();
                this.nameLists[this.loopIndex].addElement(name);
                this.valueLists[this.loopIndex].addElement(value);
                this.priorities[this.loopIndex] = priority;
                this.keys[this.loopIndex] = key;
                return;
            }

            if(key == this.keys[this.loopIndex] && priority == this.priorities[this.loopIndex] && priority < 999) {
                KeyedListIndex.addUnique(this.nameLists[this.loopIndex], name);
                KeyedListIndex.addUnique(this.valueLists[this.loopIndex], value);
                return;
            }

            ++this.loopIndex;
        }
    }

    private static void addUnique(Vector list, String item) {
        if(list.indexOf(item) < 0) {
            list.addElement(item);
        }
    }
}
