package com.amazon.dcp.messaging;

import com.DraroRa.Messaging.MessageHandlerRegistrar;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A filter for matching {@link AndroidTodoItem}s by action and type. One filter can hold several
 * action/type pairs.
 */
public class TodoItemFilter {

    /**
     * Pairs keep insertion order and duplicates are kept. The constructor always adds at least one
     * pair.
     */
    List<IndividualTodoItemFilter> mSingleFilters = new LinkedList<>();

       /**
         * @param action The {@link AndroidTodoItem} action to filter by
         * @param type The {@link AndroidTodoItem} type to filter by
         */
        public TodoItemFilter(String action, String type) {
            addNewFilter(action, type);
        }

        /**
         * A read-only view of the live list, so pairs added later with addNewFilter still appear.
         */
        public List<IndividualTodoItemFilter> getTodoItemFilters() {
            return Collections.unmodifiableList(mSingleFilters);
        }

        public void addNewFilter(String action, String type) {
            mSingleFilters.add(new IndividualTodoItemFilter(action, type));
        }

        /**
         * @return true if the given item matches this filter and false otherwise.
         */
        public boolean matchesFilter(AndroidTodoItem todoItem) {
            // Matches if any single pair matches both the type and the action.
            for (IndividualTodoItemFilter filter : mSingleFilters) {
                if (filter.matchesFilter(todoItem)) {
                    return true;
                }
            }
            return false;
        }

        public void registerMessageHandler(MessageHandlerRegistrar messageHandlerRegistrar) {
            for (IndividualTodoItemFilter filter : mSingleFilters) {
                // The registrar takes type first and then action, the reverse of this class's
                // constructor order.
                messageHandlerRegistrar.registerMessageType(filter.itemType, filter.itemAction);
            }
        }

        @Override
        public String toString() {
            StringBuilder resultString = new StringBuilder();

            // Pairs are joined with no separator, e.g. "(Action=a, Type=t)(Action=b, Type=u)".
            for (IndividualTodoItemFilter filter : mSingleFilters) {
                resultString.append(filter.toString());
            }

            return resultString.toString();
        }



    public static class IndividualTodoItemFilter {
        public final String itemAction;
        public final String itemType;

        public IndividualTodoItemFilter(String action, String type) {
            itemAction = action;
            itemType = type;
        }

        public boolean matchesFilter(AndroidTodoItem todoItem) {
            // Item fields that are null give false, since the filter's own strings call equals().
            return itemType.equals(todoItem.getType()) && itemAction.equals(todoItem.getAction());
        }

        @Override
        public String toString() {
            return "(Action=" + itemAction + ", Type=" + itemType + ")";
        }
    }

}
