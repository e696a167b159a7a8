/*
 * Holds one generic row of the thread params table: id, thread id, mime type and a map from column
 * name to string value. The cursor constructor reads id, thread id and mime type, then six data
 * columns at fixed offsets from a start position. Typed setters store strings and typed getters
 * parse them back. createContentValues turns the map into provider columns. equals compares thread
 * id, mime type and data but ignores id. The parcel carries three longs, a pair count, then key
 * and value strings.
 */
package unique.packagename.events.data.thread.params;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.ThreadsContract;

public class ThreadParamData implements Parcelable
{
    public final static Parcelable.Creator<ThreadParamData> CREATOR
            = new Parcelable.Creator<ThreadParamData>()
    {
        public final ThreadParamData createFromParcel(android.os.Parcel parcel)
        {
            return new ThreadParamData(parcel);
        }

        public final ThreadParamData[] newArray(int size)
        {
            return new ThreadParamData[size];
        }
    };
    /**
     * -1 means not yet stored; GroupChatMemberData.save tests getId() >= 0 to pick the direct
     * update path.
     */
    private long id = -1;
    private long threadId = -1;
    private long mimeType;
    private Map<String, String> data = new HashMap<String, String>();
  
    ThreadParamData()
    {
    }

    /**
     * Expects id, thread id and mime type at startPosition to startPosition+2, with the data
     * columns after them; the mime type is read as int and widened.
     */
    public ThreadParamData(Cursor cursor, int startPosition)
    {
        setId(cursor.getLong(startPosition + 0))
                .setThreadId(cursor.getLong(startPosition + 1))
                .setMimeType(cursor.getInt(startPosition + 2));
        parse(cursor, startPosition);
    }
 
    protected ThreadParamData(Parcel source)
    {
		id = source.readLong();
		threadId = source.readLong();
		mimeType = source.readLong();
		int dataSize = source.readInt();
		// Pairs are read in the order writeToParcel wrote them.
		data = new HashMap<String, String>(dataSize);
		for(int i = 0; i < dataSize; i++)
		{
			data.put(source.readString(), source.readString());
		}
	}

	public ThreadParamData setId(long id)
    {
        this.id = id;
        return this;
    }

    public long getId()
    {
        return id;
    }

    public ThreadParamData setThreadId(long threadId)
    {
        this.threadId = threadId;
        return this;
    }

    public long getThreadId()
    {
        return threadId;
    }

    public ThreadParamData setMimeType(long type)
    {
        this.mimeType = type;
        return this;
    }

    public long getMimeType()
    {
        return mimeType;
    }

    public String getData(String key)
    {
        return data.get(key);
    }

    /**
     * A missing key gives 0; a non-numeric stored string throws NumberFormatException.
     */
    public int getDataInt(String key)
    {
        if (data.get(key) != null)
        {
            return Integer.parseInt(data.get(key));
        }
        return 0;
    }

    /**
     * A missing key gives false, as does any value other than a case-insensitive "true".
     */
    public boolean getDataBoolean(String key)
    {
        if (data.get(key) != null)
        {
            return Boolean.parseBoolean(data.get(key));
        }
        return false;
    }

    public ThreadParamData setData(String key, String value)
    {
        data.put(key, value);
        return this;
    }

    public ThreadParamData setData(String key, int value)
    {
        data.put(key, Integer.toString(value));
        return this;
    }

    public ThreadParamData setData(String key, long value)
    {
        data.put(key, Long.toString(value));
        return this;
    }

    public ThreadParamData setData(String key, boolean value)
    {
        data.put(key, Boolean.toString(value));
        return this;
    }

    /**
     * Empty or null columns are skipped, so their keys stay absent and read back as null, 0 or
     * false.
     */
    protected void parse(Cursor cursor, int startPosition)
    {
        setDataNoEmpty("th_pa_data1", cursor.getString(startPosition + 3))
                .setDataNoEmpty("th_pa_data2", cursor.getString(startPosition + 4))
                .setDataNoEmpty("th_pa_data3", cursor.getString(startPosition + 5))
                .setDataNoEmpty("th_pa_data4", cursor.getString(startPosition + 6))
                .setDataNoEmpty("th_pa_data5", cursor.getString(startPosition + 7))
                .setDataNoEmpty("th_pa_data6", cursor.getString(startPosition + 8));
    }

    private ThreadParamData setDataNoEmpty(String key, String value)
    {
        if (!TextUtils.isEmpty(value))
        {
            data.put(key, value);
        }
        return this;
    }

    /**
     * Map keys go straight in as column names, so every key must be a real column of the params
     * table.
     */
    public ContentValues createContentValues()
    {
        ContentValues cv = new ContentValues();
        cv.put("thread_id", getThreadId());
        cv.put("mime_type", getMimeType());
        for (Map.Entry<String, String> pairEntry : getAllData().entrySet())
        {
            cv.put(pairEntry.getKey(), pairEntry.getValue());
        }
        return cv;
    }

    /**
     * Returns the live map; changes to it change this object and what gets saved.
     */
    public Map<String, String> getAllData()
    {
        return data;
    }

    public static Uri getContentUri()
    {
        return ThreadsContract.ThreadsParamsColumns.CONTENT_URI;
    }

    @Override
    public String toString()
    {
        return "ThreadParamData{" + "id=" + id + ", threadId=" + threadId + ", mimeType=" + mimeType
                + ", data=" + data + '}';
    }

    /**
     * Leaving id out lets an unsaved instance equal a stored row with the same content, which save
     * relies on to skip redundant updates.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        ThreadParamData that = (ThreadParamData) o;
        if (threadId != that.threadId)
        {
            return false;
        }
        if (mimeType != that.mimeType)
        {
            return false;
        }
        return data != null ? data.equals(that.data) : that.data == null;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeLong(id);
		dest.writeLong(threadId);
		dest.writeLong(mimeType);
		dest.writeInt(data.size());
		for (Map.Entry<String, String> element : data.entrySet())
		{
			dest.writeString(element.getKey());
			dest.writeString(element.getValue());
		}
	}
}
