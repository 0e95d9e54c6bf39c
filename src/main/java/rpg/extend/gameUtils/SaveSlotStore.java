/*
 * Stores one save blob per slot in MIDP record stores: slot 0 and slot 1 each map to their own
 * store name, and any other slot leaves the name null. Each method opens the store, creating it if
 * missing, does one operation and closes it again. Only the first record in enumeration order is
 * read or written.
 */
package rpg.extend.gameUtils;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SaveSlotStore
{
  /**
   * Opening with create set to true makes a missing store read as 0 records. Any exception is
   * printed and also gives 0.
   */
  public int getRecordCount(int slot)
  {
    String storeName = null;
    switch (slot) {
    case 0: 
      storeName = "JiangHuWai";
      break;
    case 1: 
      storeName = "JiangHuWai1";
    }
    
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(storeName, true);
      int n = rs.getNumRecords();
      rs.closeRecordStore();
      return n;
    } catch (Exception e) {
      e.printStackTrace(); }
    return 0;
  }
  
  // overwrites the first record of the slot, or adds one if the slot is empty
  public final void saveRecord(byte[] gameData, int slot) throws Exception
  {
    String storeName = null;
    switch (slot) {
    case 0: 
      storeName = "JiangHuWai";
      break;
    case 1: 
      storeName = "JiangHuWai1";
    }
    
    RecordStore rs = null;
    RecordEnumeration re = null;
    try {
      rs = RecordStore.openRecordStore(storeName, true);
      // The first record in enumeration order is overwritten, and a record is added only when the
      // store is empty. An exception closes the store and is thrown to the caller.
      re = rs.enumerateRecords(null, null, false);
      
      if (re.hasNextElement()) {
        rs.setRecord(re.nextRecordId(), gameData, 0, gameData.length);
      } else {
        rs.addRecord(gameData, 0, gameData.length);
      }
      
      if (re != null)
        re.destroy();
      re = null;
      if (rs != null)
        rs.closeRecordStore();
      rs = null;
    } catch (Exception e) {
      if (re != null)
        re.destroy();
      if (rs != null)
        rs.closeRecordStore();
      throw e;
    }
  }
  
  /**
   * Returns the first record's bytes, or null when the store is empty. Unlike saveRecord, it does
   * not rethrow exceptions: the store is closed and null is returned.
   */
  public byte[] loadRecord(int slot) throws Exception
  {
    String storeName = null;
    switch (slot) {
    case 0: 
      storeName = "JiangHuWai";
      break;
    case 1: 
      storeName = "JiangHuWai1";
    }
    
    RecordStore rs = null;
    RecordEnumeration re = null;
    try {
      rs = RecordStore.openRecordStore(storeName, true);
      re = rs.enumerateRecords(null, null, false);
      
      byte[] gameData = null;
      if (re.hasNextElement()) {
        gameData = re.nextRecord();
      }
      if (re != null)
        re.destroy();
      re = null;
      if (rs != null)
        rs.closeRecordStore();
      rs = null;
      return gameData;
    } catch (Exception e) {
      if (re != null)
        re.destroy();
      if (rs != null)
        rs.closeRecordStore();
    }
    return null;
  }
}
