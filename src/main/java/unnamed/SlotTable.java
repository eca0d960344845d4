/*
 * Stores up to a fixed number of objects in slots and addresses them by dense ids 0..size-1 in
 * insertion order rather than by slot position.
 */
package unnamed;

public class SlotTable {
  private int capacity;       
  public int size;  
  public Object[] items;      
  public int[] ids;       

   public SlotTable(int size) {   
    capacity = size;
    items = new Object [capacity];
    ids = new int [capacity];
    clear();
  }
   public int getSize() {
    return size;
  }
  public void reset() {   
    clear();
  }

   public void clear() {   
    size = 0;
    for (int i = 0; i < capacity; i++) {
      items[i] = null;
      ids[i] = -1;
    }
  }
   /**
    * Fills the first empty slot with id size; when full, the item is dropped with a message.
    */
   public void add(Object item) {   
    if (size < capacity) {
      for (int i = 0; i < capacity; i++) {
		if (items[i] == null) {
          ids[i] = size++;
          items[i] = item;
           System.out.println("size=" + size);
          return;
        }
      }
    }
    else {
       System.out.println("size=" + size);
       System.out.println("vector is full!the value is " + capacity );
    }
  }
   public Object get(int id) {   
    for (int i = 0; i < capacity; i++) {
      if (id == ids[i]) {
		return items[i];
      }
    }
    return null;
  }

   /**
    * Clearing the slot and shifting every larger id down keeps ids dense: after adding A, B, C
    * (ids 0, 1, 2), remove(0) leaves B as 0 and C as 1, and a new add reuses slot 0 with id 2.
    */
   public void remove(int id) {   
    for (int i = 0; i < capacity; i++) {
      if (id == ids[i]) {
        ids[i] = -1;
        items[i] = null;
        size--;
                break;
      }
    }
    for(int i = 0; i <capacity; i++){
        if(ids[i]> id){
            ids[i]--;
        }
    }
  }
}
