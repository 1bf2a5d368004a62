/**
 * Saves and loads one byte array per named RMS record store, always kept in record 1. Both methods
 * first call openStore, which leaves the shared static store null when the store does not exist
 * yet; write then creates it with a one-byte placeholder so record 1 exists before setRecord
 * overwrites it.
 */
public class RecordStorage
{
	public static void write(String fileName, byte[] data)
	{
		openStore(fileName);
		
		try
		{
			if (store == null)
			{
				store = javax.microedition.rms.RecordStore.openRecordStore(fileName, true);
				
				/* 新建一个记录，它的序号是1 */
				byte[] rec = { 0 };
				store.addRecord(rec, 0, rec.length);
			}

			store.setRecord(1, data, 0, data.length);
			
			closeStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeStore();
		}
	}
	
	public static byte[] read(String fileName)
	{		
		openStore(fileName);
		
		// A store that does not exist yet yields null.
		if (store == null)
			return null;

		byte[] b = null;  // 返回值
		try
		{
			b = store.getRecord(1);
			closeStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return b;
	}
	
	public static void openStore(String fileName)
	{
		try
		{
			store = javax.microedition.rms.RecordStore.openRecordStore(fileName, false);
		}
		catch (Exception e)
		{
		}
	}
	
	public static void closeStore()
	{
		if (store == null)
			return;

		try
		{
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    static javax.microedition.rms.RecordStore store;
}
