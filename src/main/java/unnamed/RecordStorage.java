/*
 * Keeps two record stores, each using only record id 1: SRecord1 holds the score table and 18
 * unlock bytes, and SRecord2 holds the GameSettings auto-fire and music flags. Each load opens its
 * store, creating it if absent, then parses record 1 or fills defaults and closes it. Each save
 * deletes the store, reopens it empty and adds one new record, which gets id 1 again. Every
 * failure is swallowed, so callers see no error and may get partial or unchanged data.
 */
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
     * Fills names with count 8-byte entries and scores with count Integers; unlocked receives 18
     * bytes.
     */
    public final void loadState(Vector names, Vector scores, int count, byte defaultName[], byte unlocked[])
    {
        try
        {
            // Passing true creates an empty store on first run, which sends the code to the
            // default branch below.
            recordStore = RecordStore.openRecordStore("SRecord1", true);
            names.removeAllElements();
            scores.removeAllElements();
            // With an empty store, every entry starts as a copy of defaultName with a score of 0.
            if(0 == recordStore.getNumRecords())
            {
                for(int n = 0; n < count; n++)
                {
                    // Bytes past defaultName's length stay 0, so a 3-byte default gives a name
                    // padded with five zero bytes.
                    byte name[] = new byte[8];
                    // defaultName longer than 8 bytes makes arraycopy throw.
                    System.arraycopy(defaultName, 0, name, 0, defaultName.length);
                    names.addElement(name);
                    scores.addElement(new Integer(0));
                }

            } else
            {
                try
                {
                    // Layout read here: an int count, then count blocks of 8 name bytes and an int
                    // score, then 18 unlock bytes; for count 10 that is 4 + 10 × 12 + 18 = 142
                    // bytes.
                    byte record[] = recordStore.getRecord(1);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    // The count written by saveState is skipped; count drives the loop instead.
                    dataStream.readInt();
                    // If the record is shorter than this layout, a read throws and the empty catch
                    // below leaves the vectors with fewer than count entries.
                    for(int n = 0; n < count; n++)
                    {
                        byte name[] = new byte[8];
                        dataStream.read(name, 0, 8);
                        names.addElement(name);
                        int score = dataStream.readInt();
                        scores.addElement(new Integer(score));
                    }

                    for(int n = 0; n < 18; n++)
                    {
                        // unlocked must hold at least 18 bytes; the bytes go into the caller's
                        // array.
                        unlocked[n] = dataStream.readByte();
                    }

                    dataStream.close();
                }
                catch(IOException e) { }
            }
            recordStore.closeRecordStore();
            return;
        }
        catch(RecordStoreException e) { }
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
                    // Two bytes, one per writeBoolean, in the order autoFire then musicOn.
                    byte record[] = recordStore.getRecord(1);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    GameSettings.autoFire = dataStream.readBoolean();
                    GameSettings.musicOn = dataStream.readBoolean();
                    dataStream.close();
                }
                catch(IOException e) { }
            }
            recordStore.closeRecordStore();
            return;
        }
        catch(RecordStoreException e) { }
    }

    public final void saveState(Vector names, Vector scores, int count, byte unlocked[])
    {
        try
        {
            // The store must already exist, as a load creates it; otherwise this delete throws and
            // the outer catch returns with nothing saved.
            RecordStore.deleteRecordStore("SRecord1");
            recordStore = RecordStore.openRecordStore("SRecord1", true);
            try
            {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeInt(count);
                // names and scores must each hold at least count elements, and every name at least
                // 8 bytes, or this loop throws a runtime exception that no catch here handles.
                for(int n = 0; n < count; n++)
                {
                    byte name[] = (byte[])names.elementAt(n);
                    dataStream.write(name, 0, 8);
                    dataStream.writeInt(((Integer)scores.elementAt(n)).intValue());
                }

                for(int n = 0; n < 18; n++)
                {
                    dataStream.writeByte(unlocked[n]);
                }

                byte record[] = byteStream.toByteArray();
                dataStream.close();
                recordStore.addRecord(record, 0, record.length);
            }
            catch(IOException e) { }
            // A failed add, such as a full store, still closes the store below.
            catch(RecordStoreException e) { }
            recordStore.closeRecordStore();
            return;
        }
        catch(RecordStoreException e) { }
    }

    public final void saveSettings()
    {
        try
        {
            // As in saveState, the delete needs the store to exist, and recreating it keeps the
            // single record at id 1.
            RecordStore.deleteRecordStore("SRecord2");
            recordStore = RecordStore.openRecordStore("SRecord2", true);
            try
            {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeBoolean(GameSettings.autoFire);
                dataStream.writeBoolean(GameSettings.musicOn);
                byte record[] = byteStream.toByteArray();
                dataStream.close();
                recordStore.addRecord(record, 0, record.length);
            }
            catch(IOException e) { }
            // A failed add, such as a full store, still closes the store below.
            catch(RecordStoreException e) { }
            recordStore.closeRecordStore();
            return;
        }
        catch(RecordStoreException e) { }
    }

    private RecordStore recordStore;
}
