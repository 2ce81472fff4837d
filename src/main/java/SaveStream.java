import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Record 1 of one record store, read or written as a data stream. open reads it; beginWrite
 * starts a new one that close stores.
 */
public final class SaveStream {
  String name;
  RecordStore store;
  DataInputStream in;
  ByteArrayOutputStream bytes;
  DataOutputStream out;

  public SaveStream(String recordStoreName)
  {
    name = recordStoreName;
  }

  // the record's size; 0 when there is none yet
  final int open() throws Exception
  {
    store = RecordStore.openRecordStore(name, true);
    if (store.getNumRecords() == 0) return 0;
    byte[] data = store.getRecord(1);
    if (data == null) return 0;
    in = new DataInputStream(new ByteArrayInputStream(data));
    return data.length;
  }

  final byte readByte() throws Exception
  {
    return in.readByte();
  }

  final int readInt() throws Exception
  {
    return in.readInt();
  }

  final String readUTF() throws Exception
  {
    return in.readUTF();
  }

  final void beginWrite()
  {
    bytes = new ByteArrayOutputStream();
    out = new DataOutputStream(bytes);
  }

  final void writeByte(byte value) throws Exception
  {
    out.writeByte(value);
  }

  final void writeInt(int value) throws Exception
  {
    out.writeInt(value);
  }

  final void writeUTF(String value) throws Exception
  {
    out.writeUTF(value);
  }

  // Stores what was written since beginWrite, if anything, then closes the store. A store left
  // open by a read that stopped early is reused here.
  final void close() throws Exception
  {
    in = null;
    if (store == null) store = RecordStore.openRecordStore(name, true);
    try {
      if (out != null) {
        byte[] data = bytes.toByteArray();
        out = null;
        if (store.getNumRecords() == 0)
          store.addRecord(data, 0, data.length);
        else
          store.setRecord(1, data, 0, data.length);
      }
    } finally {
      store.closeRecordStore();
      store = null;
    }
  }
}
