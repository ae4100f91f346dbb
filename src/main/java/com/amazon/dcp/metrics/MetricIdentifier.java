/*
 * Carries the four parts that name a metric plus a package, and moves them across processes as a
 * Parcelable. writeToParcel writes domain, component, name, level code and package in that order,
 * and CREATOR reads them back in the same order, so the two must change together. The level
 * travels as its int code and is mapped back by Level.fromCode.
 */
package com.amazon.dcp.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/** Names one metric: domain, component, name and level; the package is set by the receiver. */
public class MetricIdentifier implements Parcelable {

    public enum Level {
        /**
         * The parcel reader maps codes back by value, so each code must stay unique.
         */
        INFO(0), WARN(1), ERROR(2), CRITICAL(3);

        public final int code;

        Level(int code) {
            this.code = code;
        }

        /** Null for an unknown code. */
        public static Level fromCode(int code) {
            for (Level level : values()) {
                if (level.code == code) {
                    return level;
                }
            }
            // An unknown code yields a null level, which createFromParcel passes on to the
            // constructor as it is.
            return null;
        }
    }

    private final String mDomain;
    private final String mComponent;
    private final String mName;
    private final Level mLevel;
    /**
     * The only mutable field; the constructor leaves it null, and it is filled only by setPackage
     * or by reading a parcel.
     */
    private String mPackage;

    public MetricIdentifier(String domain, String component, String name, Level level) {
        mDomain = domain;
        mComponent = component;
        mName = name;
        mLevel = level;
    }

    public String getDomain() { return mDomain; }
    public String getComponent() { return mComponent; }
    public String getName() { return mName; }
    public Level getLevel() { return mLevel; }
    public String getPackage() { return mPackage; }
    public void setPackage(String pkg) { mPackage = pkg; }

    @Override
    public String toString() {
        return mDomain + ":" + mComponent + ":" + mName + ":" + mLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDomain);
        dest.writeString(mComponent);
        dest.writeString(mName);
        dest.writeInt(mLevel.code);
        dest.writeString(mPackage);
    }

    public static final Parcelable.Creator<MetricIdentifier> CREATOR = new Parcelable.Creator<MetricIdentifier>() {
        @Override
        public MetricIdentifier createFromParcel(Parcel in) {
            MetricIdentifier id = new MetricIdentifier(in.readString(), in.readString(), in.readString(),
                    Level.fromCode(in.readInt()));
            // Set directly after construction because the constructor takes no package.
            id.mPackage = in.readString();
            return id;
        }

        @Override
        public MetricIdentifier[] newArray(int size) {
            return new MetricIdentifier[size];
        }
    };
}
