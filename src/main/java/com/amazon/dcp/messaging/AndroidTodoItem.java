package com.amazon.dcp.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import com.DraroRa.Todo.TodoItem;

/**
 * An Android parcelable version of a todoItem, for use in IPC.
 *
 */
public class AndroidTodoItem implements Parcelable {
    /**
     * Parcelable requires this CREATOR to rebuild instances on the receiving side. It delegates to
     * the Parcel constructor below.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public AndroidTodoItem createFromParcel(Parcel source) {
            return new AndroidTodoItem(source);
        }

        @Override
        public AndroidTodoItem[] newArray(int size) {
            return new AndroidTodoItem[size];
        }
    };

    private String mAction;
    private String mType;
    private String mTitle;
    private long mPriority;
    private int mSequence;
    private String mKey;
    private String mValue;
    private String mURL;
    private boolean mMultimediaEnabled;
    private boolean mIsIncremental;
    private boolean mIsFull;
    private boolean mIsAnonymous;

    /**
     * Leaves strings null, numbers zero and all flags false until the setters are called.
     */
    public AndroidTodoItem( ){

    }
    /**
     * Create a new AndroidTodoItem from a todoItem
     *
     * @param source
     *            The todoItem to parcel
     */
    public AndroidTodoItem(TodoItem source) {
        setAction(source.getActionString());
        setType(source.getTypeString());
        setTitle(source.getTitle());
        setPriority(source.getPriority());
        setSequence(source.getSequence());
        setKey(source.getKey());
        setValue(source.getValue());
        setURL(source.getURL());
        setIsIncremental(source.isIncremental());
        setMultimediaEnabled(source.isMultimediaEnabled());
        setIsFull(source.isFull());
        setIsAnonymous(source.isAnonymous());
    }

    /**
     * Create a new Android TodoItem from a parcel.
     *
     * @param source
     *            The source parcel to read from.
     */
    public AndroidTodoItem(Parcel source) {
        // The read order must match writeToParcel exactly: action, type, title, priority as long,
        // sequence as int, key, value, URL, then the flag array. Reordering or retyping a field on
        // one side only shifts every field after it.
        setAction(source.readString());
        setType(source.readString());
        setTitle(source.readString());
        setPriority(source.readLong());
        setSequence(source.readInt());
        setKey(source.readString());
        setValue(source.readString());
        setURL(source.readString());

        // The array length must equal the number of flags written (4), or Parcel rejects the read.
        boolean[] bools = new boolean[4];
        source.readBooleanArray(bools);
        // The indices map 0 to multimedia, 1 to incremental, 2 to full and 3 to anonymous, the
        // same order used in writeToParcel.
        setMultimediaEnabled(bools[0]);
        setIsIncremental(bools[1]);
        setIsFull(bools[2]);
        setIsAnonymous(bools[3]);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of these strings may be null. Parcel writes null and reads it back as null.
        dest.writeString(getAction());
        dest.writeString(getType());
        dest.writeString(getTitle());
        dest.writeLong(getPriority());
        dest.writeInt(getSequence());
        dest.writeString(getKey());
        dest.writeString(getValue());
        dest.writeString(getURL());

        // This flag order defines the index mapping used by the Parcel constructor. Change both
        // together.
        boolean[] bools = new boolean[] { isMultimediaEnabled(), isIncremental(), isFull(), isAnonymous() };
        dest.writeBooleanArray(bools);

    }

    /**
     * Get the action of this todoItem.
     *
     * @return The action of the todoItem.
     */
    public String getAction() {
        return mAction;
    }

    /**
     * Set the action string of this todoItem.
     *
     * @param action
     *            The action to set.
     */
    public void setAction(String action) {
        mAction = action;
    }

    /**
     * Get the type of this todoItem.
     *
     * @return The type of the todoItem.
     */
    public String getType() {
        return mType;
    }

    /**
     * Set the type string of this todoItem.
     *
     * @param type
     *            The type to set.
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * Get the title of this todoItem.
     *
     * @return The title of the message.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Set the title string of the todoItem.
     *
     * @param title
     *            The title of the todoItem.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Get the priority of the message.
     *
     * @return The priority of the message.
     */
    public long getPriority() {
        return mPriority;
    }

    /**
     * Set the priority of the message.
     * @param priority The priority of the message.
     */
    public void setPriority(long priority) {
        mPriority = priority;
    }

    /**
     * Get the sequence of the message.
     *
     * @return the sequence of the message.
     */
    public int getSequence() {
        return mSequence;
    }

    /**
     * Set the sequence of the message.
     *
     * @param sequence The sequence of the message.
     */
    public void setSequence(int sequence) {
        mSequence = sequence;
    }

    /**
     * Get the key of the message.
     *
     * @return the key of the message.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Set the key of the message.
     *
     * @param key The key of the message.
     */
    public void setKey(String key) {
        mKey = key;
    }

    /**
     * Get the value of the message.
     *
     * @return the value of the message.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Set the value of the message.
     *
     * @param value The value of the message.
     */
    public void setValue(String value) {
        mValue = value;
    }

    /**
     * Get the URL
     *
     * @return The URL of the message.
     */
    public String getURL() {
        return mURL;
    }

    /**
     * Set the URL
     *
     * @param URL The URL of the message.
     */
    public void setURL(String URL) {
        this.mURL = URL;
    }

    /**
     * Check to see if this todoItem is multimedia enabled.
     *
     * @return Check whether the todoItem is Multimedia enabled.
     */
    public boolean isMultimediaEnabled() {
        return mMultimediaEnabled;
    }

    /**
     * Set the multimedia enabled flag of the todoItem.
     *
     * @param isMultimediaEnabled
     *            True if the todoItem should support multimedia; otherwise
     *            false.
     */
    public void setMultimediaEnabled(boolean isMultimediaEnabled) {
        this.mMultimediaEnabled = isMultimediaEnabled;
    }

    /**
     * Determine if this todoItem represents an incremental update or not.
     *
     * @return True if the todoItem is an incremental update.
     */
    public boolean isIncremental() {
        return mIsIncremental;
    }

    /**
     * Specify whether the todoItem represents an incremental update or not.
     *
     * @param isIncremental
     *            True if the todoItem is an incremental update.
     */
    public void setIsIncremental(boolean isIncremental) {
        this.mIsIncremental = isIncremental;
    }

    /**
     * Determine if this todoItem represents a full update.
     *
     * @return True if the todoItem is a full update.
     */
    public boolean isFull() {
        return mIsFull;
    }

    /**
     * Set whether the todoItem is a full update or not.
     *
     * @param isFull
     *            True if the todoItem is a full update.
     */
    public void setIsFull(boolean isFull) {
        this.mIsFull = isFull;
    }

    /**
     * Determine if this todoItem is anonymous.
     *
     * @return True if the todoItem is anonymous.
     */
    public boolean isAnonymous() {
        return mIsAnonymous;
    }

    /**
     * Set whether this todoItem is anonymous or not.
     *
     * @param isAnonymous
     *            True if the todoItem is anonymous.
     */
    public void setIsAnonymous(boolean isAnonymous) {
        this.mIsAnonymous = isAnonymous;
    }

}
