package com.amazon.dcp.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.amazon.dcp.framework.BroadcastIntentFactory;

/**
 * Description given for an Android Component that is to receive requests for
 * Todo Items.
 *
 */
public class AndroidIntentDescription {
    private final ComponentType mComponentType;
    private final String mHandlingPackage;
    private final String mHandlingClass;

    /**
     * Construct a new android intent description from the given service info.
     */
    public AndroidIntentDescription(ServiceInfo serviceInfo) {
        // A ServiceInfo always yields a SERVICE description, so sendMethod() will deliver with
        // startService rather than sendBroadcast.
        this(ComponentType.SERVICE, serviceInfo.packageName, serviceInfo.name);
    }

    /**
     * Construct a new android intent description from the given information.
     */
    public AndroidIntentDescription(ComponentType componentType, String handlingPackage, String handlingClass) {
        mComponentType = componentType;
        mHandlingPackage = handlingPackage;
        mHandlingClass = handlingClass;
    }

    /**
     * Create an intent for this component, with the given action.
     *
     * @param action
     *            The action for the intent.
     * @return The new intent.
     */
    public Intent createIntent(String action) {
        Intent clientIntent = BroadcastIntentFactory.createIntent(action);
        // Setting the component makes the intent explicit, so only this package and class receive
        // it, even if other components also declare the action.
        ComponentName handlingComponentName = new ComponentName(mHandlingPackage, mHandlingClass);
        clientIntent.setComponent(handlingComponentName);
        return clientIntent;
    }

    /**
     * The method to send the intent.
     *
     * @return The send method for this component.
     */
    public SendMethod sendMethod() {
        SendMethod method;
        // The component type alone picks the delivery call, and each call returns a new SendMethod
        // instance. A null type fails here with a NullPointerException from the switch.
        switch (this.mComponentType) {
            case SERVICE:
                method = new SendMethod() {
                    @Override
                    public void invoke(Context context, Intent intent) {
                        context.startService(intent);
                    }
                };
                break;

            case RECEIVER:
                method = new SendMethod() {
                    @Override
                    public void invoke(Context context, Intent intent) {
                        context.sendBroadcast(intent);
                    }
                };
                break;

            // This is reached only by an enum constant with no case above. A new ComponentType
            // must get its own case, or sendMethod() throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException();
        }
        return method;
    }

    /**
     * Get the component type for the component described.
     *
     * @return The component type.
     */
    public ComponentType getComponentType() {
        return mComponentType;
    }

    /**
     * Get the package handling this component.
     * @return The package.
     */
    public String getHandlingPackage() {
        return mHandlingPackage;
    }

    /**
     * Get the class handling this component.
     * @return The class .
     */
    public String getHandlingClass() {
        return mHandlingClass;
    }

    @Override
    public String toString() {
        // This text appears in the timeout log, so it names package, class and type together.
        StringBuilder s = new StringBuilder();
        s.append("Package=").append(mHandlingPackage);
        s.append(", Class=").append(mHandlingClass);
        s.append(", Type=").append(mComponentType);
        return s.toString();
    }

    /**
     * All of the types of components that could receive the todoMessages.
     *
     */
    public enum ComponentType {
        /**
         * The todoItem is sent to a broadcast receiver.
         */
        RECEIVER,
        /**
         * The todoItem are fed into a service.
         */
        SERVICE,
    }

    /**
     * Method to send an intent.
     *
     */
    public static interface SendMethod {
        /**
         * Describe how to send the intent.
         *
         * @param context
         *            The context to use to send the intent.
         * @param intent
         *            The intent to send.
         */
        void invoke(Context context, Intent intent);
    }
}
