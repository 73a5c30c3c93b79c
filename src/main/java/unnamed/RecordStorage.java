package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage implements Controller
{

    public RecordStorage()
    {
        recordStore = null;
    }

    /**
     * Fills vector with i 8-byte entries and vector1 with i Integers; abyte1 receives 18 bytes.
     */
    public final void loadState(Vector vector, Vector vector1, int i, byte abyte0[], byte abyte1[])
    {
        try
        {
            recordStore = RecordStore.openRecordStore("SRecord1", true);
            vector.removeAllElements();
            vector1.removeAllElements();
            // With an empty store, every entry starts as a copy of abyte0 with a score of 0.
            if(0 == recordStore.getNumRecords())
            {
                for(int j = 0; j < i; j++)
                {
                    byte abyte2[] = new byte[8];
                    // abyte0 longer than 8 bytes makes arraycopy throw.
                    System.arraycopy(abyte0, 0, abyte2, 0, abyte0.length);
                    vector.addElement(abyte2);
                    vector1.addElement(new Integer(0));
                }

            } else
            {
                try
                {
                    byte abyte3[] = recordStore.getRecord(1);
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte3);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    // The count written by saveState is skipped; i drives the loop instead.
                    datainputstream.readInt();
                    for(int k = 0; k < i; k++)
                    {
                        byte abyte5[] = new byte[8];
                        // Record 1 layout: an int count, then per entry 8 bytes and an int, then
                        // 18 bytes.
                        datainputstream.read(abyte5, 0, 8);
                        vector.addElement(abyte5);
                        int i2 = datainputstream.readInt();
                        vector1.addElement(new Integer(i2));
                    }

                    for(int l = 0; l < 18; l++)
                    {
                        abyte1[l] = datainputstream.readByte();
                    }

                    datainputstream.close();
                }
                catch(IOException ioexception) { }
            }
            recordStore.closeRecordStore();
            return;
        }
        catch(RecordStoreException recordstoreexception) { }
    }

    public final void loadSettings()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("SRecord2", true);
            // Absent flags default to auto fire and music on.
            if(0 == recordStore.getNumRecords())
            {
                GameSettings.autoFire = true;
                GameSettings.musicOn = true;
            } else
            {
                try
                {
                    byte abyte0[] = recordStore.getRecord(1);
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    GameSettings.autoFire = datainputstream.readBoolean();
                    GameSettings.musicOn = datainputstream.readBoolean();
                    datainputstream.close();
                }
                catch(IOException ioexception) { }
            }
            recordStore.closeRecordStore();
            return;
        }
        catch(RecordStoreException recordstoreexception) { }
    }

    /**
     * The store is deleted first so the new record is always record 1, which the loaders read.
     */
    public final void saveState(Vector vector, Vector vector1, int i, byte abyte0[])
    {
        try
        {
            // Deleting a store that doesn't exist throws, skipping the save; the first save of
            // SRecord1 therefore writes nothing.
            RecordStore.deleteRecordStore("SRecord1");
            recordStore = RecordStore.openRecordStore("SRecord1", true);
            try
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeInt(i);
                for(int j = 0; j < i; j++)
                {
                    byte abyte1[] = (byte[])(byte[])vector.elementAt(j);
                    dataoutputstream.write(abyte1, 0, 8);
                    dataoutputstream.writeInt(((Integer)vector1.elementAt(j)).intValue());
                }

                for(int k = 0; k < 18; k++)
                {
                    dataoutputstream.writeByte(abyte0[k]);
                }

                // toByteArray is taken before close; DataOutputStream writes straight through, so
                // nothing is lost.
                byte abyte2[] = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
                recordStore.addRecord(abyte2, 0, abyte2.length);
            }
            catch(IOException ioexception) { }
            // A failed add, such as a full store, still closes the store below.
            catch(RecordStoreException recordstoreexception) { }
            recordStore.closeRecordStore();
            return;
        }
        catch(RecordStoreException recordstoreexception) { }
    }

    public final void saveSettings()
    {
        try
        {
            // Same delete-then-add pattern as saveState, with the same first-save behaviour.
            RecordStore.deleteRecordStore("SRecord2");
            recordStore = RecordStore.openRecordStore("SRecord2", true);
            try
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeBoolean(GameSettings.autoFire);
                dataoutputstream.writeBoolean(GameSettings.musicOn);
                byte abyte0[] = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
                recordStore.addRecord(abyte0, 0, abyte0.length);
            }
            catch(IOException ioexception) { }
            // A failed add, such as a full store, still closes the store below.
            catch(RecordStoreException recordstoreexception) { }
            recordStore.closeRecordStore();
            return;
        }
        catch(RecordStoreException recordstoreexception) { }
    }

    private RecordStore recordStore;
}
