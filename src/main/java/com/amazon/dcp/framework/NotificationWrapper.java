/*
 * Builds Android notifications that carry PendingIntentWrapper objects for their content, delete
 * and full screen intents next to the bare PendingIntents the platform reads. newBuilder picks a
 * Builder by SDK level. HoneycombBuilder drives the platform Notification.Builder and copies its
 * result into a NotificationWrapper through a Parcel. BaseBuilder and its GingerbreadBuilder
 * subclass write the public Notification fields of one NotificationWrapper directly. The plain
 * PendingIntent overload of setLatestEventInfo throws, so a content intent cannot be set on this
 * class without its wrapper.
 */
package com.amazon.dcp.framework;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.widget.RemoteViews;

/**
 * A {@link Notification} that keeps the {@link PendingIntentWrapper}s of its content, delete
 * and full screen intents alongside the wrapped {@link PendingIntent}s.
 */
public final class NotificationWrapper extends Notification {
    /**
     * Package-private, so other classes in this package can read them. Each holds the wrapper
     * whose getInner() is the PendingIntent in the matching platform field (fullScreenIntent,
     * contentIntent, deleteIntent), or null when none was set.
     */
    PendingIntentWrapper mFullScreenIntentWrapper;
    PendingIntentWrapper mContentIntentWrapper;
    PendingIntentWrapper mDeleteIntentWrapper;

    /** Creates an empty notification. */
    public NotificationWrapper() {}

    /**
     * Reads every platform field from a Parcel that a Notification wrote, so the parcel must
     * already be rewound to its start. The caller still owns the parcel and recycles it. The
     * full-screen wrapper is not a parameter, so the caller assigns it afterwards.
     */
    private NotificationWrapper(final Parcel inner, final PendingIntentWrapper contentIntentWrapper,
            final PendingIntentWrapper deleteIntentWrapper) {
        super(inner);
        this.mContentIntentWrapper = contentIntentWrapper;
        this.mDeleteIntentWrapper = deleteIntentWrapper;
    }

    /**
     * Below GINGERBREAD this returns BaseBuilder, from GINGERBREAD up to HONEYCOMB it returns
     * GingerbreadBuilder, and from HONEYCOMB on it returns HoneycombBuilder. For example, SDK 10
     * falls in the middle band.
     */
    public static Builder newBuilder(final Context context) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.GINGERBREAD) return new BaseBuilder(context);
        else if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) return new GingerbreadBuilder(context);
        else return new HoneycombBuilder(context);
    }

    /**
     * Fluent setters that mirror Notification.Builder, each returning the builder so calls can
     * chain. Intents are passed as PendingIntentWrapper, and getNotification yields the finished
     * NotificationWrapper. BaseBuilder accepts and ignores settings its platform has no field for.
     */
    public static interface Builder {
        public Builder setWhen(final long when);
        public Builder setSmallIcon(final int icon);
        public Builder setSmallIcon(final int icon, final int level);
        public Builder setContentTitle(final CharSequence title);
        public Builder setContentText(final CharSequence text);
        public Builder setNumber(final int number);
        public Builder setContentInfo(final CharSequence info);
        public Builder setProgress(final int max, final int progress, final boolean indeterminate);
        public Builder setContent(final RemoteViews views);
        /**
         * HoneycombBuilder calls getInner() on the argument at once, so a null wrapper throws
         * there; BaseBuilder only stores it until getNotification.
         */
        public Builder setContentIntent(final PendingIntentWrapper intent);
        /**
         * Both builder families read getInner() from the wrapper immediately, directly or through
         * setDeletedIntent, so the argument must not be null.
         */
        public Builder setDeleteIntent(final PendingIntentWrapper intent);
        /**
         * highPriority reaches the platform only in HoneycombBuilder; GingerbreadBuilder ignores
         * it, and BaseBuilder ignores the whole call.
         */
        public Builder setFullScreenIntent(final PendingIntentWrapper intent,
                final boolean highPriority);
        public Builder setPriority(final int priority);
        public Builder setTicker(final CharSequence tickerText);
        public Builder setTicker(final CharSequence tickerText, final RemoteViews views);
        public Builder setLargeIcon(final Bitmap icon);
        public Builder setSound(final Uri sound);
        public Builder setSound(final Uri sound, final int streamType);
        public Builder setVibrate(final long[] pattern);
        public Builder setLights(final int argb, final int onMs, final int offMs);
        public Builder setOngoing(final boolean ongoing);
        public Builder setOnlyAlertOnce(final boolean onlyAlertOnce);
        public Builder setAutoCancel(final boolean autoCancel);
        public Builder setDefaults(final int defaults);
        public Builder setStyle(final Notification.Style style);
        public NotificationWrapper getNotification();
    }

    /**
     * Delegates to Notification.Builder and records the content, delete and full screen wrappers
     * itself, since the platform builder only takes bare PendingIntents.
     */
    private static final class HoneycombBuilder implements Builder {
        /**
         * Receives every setting; the three wrapper fields below live only here until
         * getNotification attaches them to the result.
         */
        private final Notification.Builder mInner;
        private PendingIntentWrapper mContentIntentWrapper;
        private PendingIntentWrapper mDeleteIntentWrapper;
        private PendingIntentWrapper mFullScreenIntentWrapper;

        public HoneycombBuilder(final Context context) {
            mInner = new Notification.Builder(context);
        }

        @Override
        public Builder setWhen(final long when) {
            mInner.setWhen(when);
            return this;
        }

        @Override
        public Builder setSmallIcon(final int icon) {
            mInner.setSmallIcon(icon);
            return this;
        }

        @Override
        public Builder setSmallIcon(final int icon, final int level) {
            mInner.setSmallIcon(icon, level);
            return this;
        }

        @Override
        public Builder setContentTitle(final CharSequence title) {
            mInner.setContentTitle(title);
            return this;
        }

        @Override
        public Builder setContentText(final CharSequence text) {
            mInner.setContentText(text);
            return this;
        }

        @Override
        public Builder setNumber(final int number) {
            mInner.setNumber(number);
            return this;
        }

        @Override
        public Builder setContentInfo(final CharSequence info) {
            mInner.setContentInfo(info);
            return this;
        }

        @Override
        public Builder setProgress(final int max, final int progress, final boolean indeterminate) {
            mInner.setProgress(max, progress, indeterminate);
            return this;
        }

        @Override
        public Builder setContent(final RemoteViews views) {
            mInner.setContent(views);
            return this;
        }

        @Override
        public Builder setContentIntent(final PendingIntentWrapper intent) {
            // getInner() is called before anything is recorded, so a null argument throws
            // NullPointerException and leaves both the builder and the wrapper field unchanged.
            mInner.setContentIntent(intent.getInner());
            mContentIntentWrapper = intent;
            return this;
        }

        @Override
        public Builder setDeleteIntent(final PendingIntentWrapper intent) {
            mInner.setDeleteIntent(intent.getInner());
            mDeleteIntentWrapper = intent;
            return this;
        }

        @Override
        public Builder setFullScreenIntent(final PendingIntentWrapper intent, final boolean highPriority) {
            // Only the bare PendingIntent goes to the platform builder. The wrapper itself is
            // recorded here.
            mInner.setFullScreenIntent(intent.getInner(), highPriority);
            mFullScreenIntentWrapper = intent;
            return this;
        }

        @Override
        public Builder setPriority(final int priority) {
            mInner.setPriority(priority);
            return this;
        }

        @Override
        public Builder setTicker(final CharSequence tickerText) {
            mInner.setTicker(tickerText);
            return this;
        }

        @Override
        public Builder setTicker(final CharSequence tickerText, final RemoteViews views) {
            mInner.setTicker(tickerText, views);
            return this;
        }

        @Override
        public Builder setLargeIcon(final Bitmap icon) {
            mInner.setLargeIcon(icon);
            return this;
        }

        @Override
        public Builder setSound(final Uri sound) {
            mInner.setSound(sound);
            return this;
        }

        @Override
        public Builder setSound(final Uri sound, final int streamType) {
            mInner.setSound(sound, streamType);
            return this;
        }

        @Override
        public Builder setVibrate(final long[] pattern) {
            mInner.setVibrate(pattern);
            return this;
        }

        @Override
        public Builder setLights(final int argb, final int onMs, final int offMs) {
            mInner.setLights(argb, onMs, offMs);
            return this;
        }

        @Override
        public Builder setOngoing(final boolean ongoing) {
            mInner.setOngoing(ongoing);
            return this;
        }

        @Override
        public Builder setOnlyAlertOnce(final boolean onlyAlertOnce) {
            mInner.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        @Override
        public Builder setAutoCancel(final boolean autoCancel) {
            mInner.setAutoCancel(autoCancel);
            return this;
        }

        @Override
        public Builder setDefaults(final int defaults) {
            mInner.setDefaults(defaults);
            return this;
        }

        @Override
        public Builder setStyle(final Notification.Style style) {
            mInner.setStyle(style);
            return this;
        }

        @Override
        public NotificationWrapper getNotification() {
            // The platform builder returns a plain Notification, so its fields are copied into a
            // NotificationWrapper by writing it to a Parcel and reading it back.
            final Notification notification = mInner.getNotification();
            final Parcel parcel = Parcel.obtain();
            notification.writeToParcel(parcel, 0);
            // Rewinds to the start; otherwise the constructor would begin reading at the end of
            // the written data.
            parcel.setDataPosition(0);
            final NotificationWrapper result =
                    new NotificationWrapper(parcel, mContentIntentWrapper, mDeleteIntentWrapper);
            // The constructor has already read all it needs, so the parcel goes back to the pool
            // here and must not be touched afterwards.
            parcel.recycle();
            // Assigned here because the private constructor takes only the content and delete
            // wrappers.
            result.mFullScreenIntentWrapper = mFullScreenIntentWrapper;
            return result;
        }
    }


    /**
     * Behaves like BaseBuilder, except that full screen intents are stored on the notification
     * instead of being dropped.
     */
    private static final class GingerbreadBuilder extends BaseBuilder {

        public GingerbreadBuilder(final Context context) {
            super(context);
        }

        @Override
        public Builder setFullScreenIntent(final PendingIntentWrapper intent, final boolean highPriority) {
            // Routes through NotificationWrapper.setFullScreenIntent so the platform field and the
            // wrapper stay paired.
            mInner.setFullScreenIntent(intent);
            return this;
        }
    }

    /**
     * For platforms without Notification.Builder. It writes the public fields of one
     * NotificationWrapper and holds title, text and content intent back for a single
     * setLatestEventInfo call in getNotification.
     */
    private static class BaseBuilder implements Builder {
        /**
         * Every getNotification call returns this same object, so setters used after a call also
         * change a notification already handed out.
         */
        protected NotificationWrapper mInner = new NotificationWrapper();
        /**
         * Held until getNotification passes all three to setLatestEventInfo; any of them may still
         * be null at that point.
         */
        private PendingIntentWrapper mContentIntent;
        private CharSequence mTitle;
        private CharSequence mText;
        private Context mContext;

        public BaseBuilder(final Context context) {
            mContext = context;
        }

        @Override
        public Builder setWhen(final long when) {
            mInner.when = when;
            return this;
        }

        @Override
        public Builder setSmallIcon(final int icon) {
            mInner.icon = icon;
            return this;
        }

        @Override
        public Builder setSmallIcon(final int icon, final int level) {
            mInner.icon = icon;
            mInner.iconLevel = level;
            return this;
        }

        @Override
        public Builder setContentTitle(final CharSequence title) {
            this.mTitle = title;
            return this;
        }

        @Override
        public Builder setContentText(final CharSequence text) {
            this.mText = text;
            return this;
        }

        @Override
        public Builder setNumber(final int number) {
            mInner.number = number;
            return this;
        }

        /**
         * These platforms have no content info field, so the value is dropped.
         */
        @Override
        public Builder setContentInfo(final CharSequence info) {
            return this;
        }

        @Override
        public Builder setPriority(final int priority) {
            // No-op in the older versions, which have no priority field.
            return this;
        }

        @Override
        public Builder setProgress(final int max, final int progress, final boolean indeterminate) {
            // No-op in the older versions.
            return this;
        }

        @Override
        public Builder setContent(final RemoteViews views) {
            mInner.contentView = views;
            return this;
        }

        @Override
        public Builder setContentIntent(final PendingIntentWrapper intent) {
            mContentIntent = intent;
            return this;
        }

        @Override
        public Builder setDeleteIntent(final PendingIntentWrapper intent) {
            mInner.setDeletedIntent(intent);
            return this;
        }

        @Override
        public Builder setFullScreenIntent(final PendingIntentWrapper intent, final boolean highPriority) {
            // No-op in the older versions.
            return this;
        }

        @Override
        public Builder setTicker(final CharSequence tickerText) {
            mInner.tickerText = tickerText;
            return this;
        }

        /**
         * Only the ticker text is kept; views is ignored.
         */
        @Override
        public Builder setTicker(final CharSequence tickerText, final RemoteViews views) {
            mInner.tickerText = tickerText;
            return this;
        }

        @Override
        public Builder setLargeIcon(final Bitmap icon) {
            // No-op in the older versions.
            return this;
        }

        @Override
        public Builder setSound(final Uri sound) {
            mInner.sound = sound;
            return this;
        }

        @Override
        public Builder setSound(final Uri sound, final int streamType) {
            mInner.sound = sound;
            mInner.audioStreamType = streamType;
            return this;
        }

        @Override
        public Builder setVibrate(final long[] pattern) {
            mInner.vibrate = pattern;
            return this;
        }

        @Override
        public Builder setLights(final int argb, final int onMs, final int offMs) {
            mInner.ledARGB = argb;
            mInner.ledOnMS = onMs;
            mInner.ledOffMS = offMs;
            return this;
        }

        /**
         * This and the two setters after it each toggle a single bit of flags through setFlagBit
         * and leave the other bits as they are.
         */
        @Override
        public Builder setOngoing(final boolean ongoing) {
            setFlagBit(FLAG_ONGOING_EVENT, ongoing);
            return this;
        }

        @Override
        public Builder setOnlyAlertOnce(final boolean onlyAlertOnce) {
            setFlagBit(FLAG_ONLY_ALERT_ONCE, onlyAlertOnce);
            return this;
        }

        @Override
        public Builder setAutoCancel(final boolean autoCancel) {
            setFlagBit(FLAG_AUTO_CANCEL, autoCancel);
            return this;
        }

        @Override
        public Builder setDefaults(final int defaults) {
            mInner.defaults = defaults;
            return this;
        }

        @Override
        public Builder setStyle(final Notification.Style style) {
            // No-op in the older versions.
            return this;
        }

        @Override
        public NotificationWrapper getNotification() {
            // mContentIntent is declared as PendingIntentWrapper, so even a null value resolves at
            // compile time to the wrapper overload, not the throwing PendingIntent one.
            mInner.setLatestEventInfo(mContext, mTitle, mText, mContentIntent);
            return mInner;
        }

        /**
         * Example: with flags 0b0110, bit 0b0010 and value false, the result is 0b0110 & ~0b0010 =
         * 0b0100. With value true and bit 0b0001, the result is 0b0111.
         */
        protected final void setFlagBit(final int bit, final boolean value) {
            if (value) {
                mInner.flags |= bit;
            }
            else {
                mInner.flags &= ~bit;
            }
        }
    }

    /**
     * Throws on every call; callers must use the overload below, which also records the wrapper.
     */
    @Override
    public void setLatestEventInfo(final Context context, final CharSequence contentTitle,
                                   final CharSequence contentText, final PendingIntent contentIntent) {
        throw new UnsupportedOperationException("Use the setLatestEventInfo that takes a PendingIntentWrapper.");
    }

    /**
     * Records the wrapper first, then passes the bare PendingIntent, or null for a null wrapper,
     * which clears both. Calling through super reaches Notification's own implementation rather
     * than the throwing override above.
     */
    public void setLatestEventInfo(final Context context, final CharSequence contentTitle,
                                   final CharSequence contentText, final PendingIntentWrapper contentIntent) {
        mContentIntentWrapper = contentIntent;
        super.setLatestEventInfo(context, contentTitle, contentText,
                contentIntent == null ? null : contentIntent.getInner());
    }

    /**
     * Sets the platform deleteIntent and its wrapper together; getInner() is read, so the argument
     * must not be null.
     */
    public void setDeletedIntent(final PendingIntentWrapper deleteIntentWrapper) {
        this.deleteIntent = deleteIntentWrapper.getInner();
        this.mDeleteIntentWrapper = deleteIntentWrapper;
    }

    /**
     * Same pairing for fullScreenIntent, used by GingerbreadBuilder; HoneycombBuilder instead
     * assigns the wrapper field directly after the Parcel copy.
     */
    public void setFullScreenIntent(final PendingIntentWrapper fullScreenIntentWrapper) {
        this.fullScreenIntent = fullScreenIntentWrapper.getInner();
        this.mFullScreenIntentWrapper = fullScreenIntentWrapper;
    }
}
