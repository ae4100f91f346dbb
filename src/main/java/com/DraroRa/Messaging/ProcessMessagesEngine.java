package com.DraroRa.Messaging;

import android.util.Log;

import com.DraroRa.DCP.Authentication.DefaultAmazonWebserviceCallListener;
import com.DraroRa.Common.HttpVerb;
import com.DraroRa.Common.IWebRequestEngineDelegate;
import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.SoftwareVersion;
import com.DraroRa.Common.WebRequest;
import com.DraroRa.Todo.GetTodoItemsResponse;
import com.DraroRa.Todo.GetTodoItemsResponseParser;
import com.DraroRa.Todo.PullReason;
import com.DraroRa.Todo.RemoveTodoItemResponseParser;
import com.DraroRa.Todo.TodoItem;
import com.DraroRa.Todo.TodoItemCollection;
import com.amazon.dcp.settings.SettingString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One run over the device's todo list: pulls the list from the todo service, hands each item to
 * the handler registered for its (type, action) or to the default handler, tells handlers of items
 * the server took back, and removes each handled item at the service unless it Failed (those
 * stay for the next pull).
 *
 * Protocol (the service's base URL is the setting {@link #TODO_SERVICE_URL}):
 * GET base/getItems?reason=R&software_rev=V[&patch=P] answers
 * {@code <response><next_pull_time>..</next_pull_time><items><item ../>..</items></response>} or {@code <error/>};
 * GET base/removeItem?action=A&type=T[&key=K]&result=RESULT answers {@code <response><status>SUCCESS</status></response>}.
 */
public class ProcessMessagesEngine {
    private static final String TAG = ProcessMessagesEngine.class.getName();
    /**
     * Read again each time a URL is built, so a changed setting applies from the next request on.
     */
    public static final SettingString TODO_SERVICE_URL =
            new SettingString("com.amazon.dcp.messaging.todo_service_url", "https://todo.example/todo");

    /**
     * Keyed by kind(type, action); a later registration of the same kind replaces the earlier
     * handler.
     */
    private final Map<String, IMessageHandler> mHandlersByKind = new HashMap<String, IMessageHandler>();
    /**
     * The last handler that registers as default wins; while null, items with no kind match are
     * answered Unrecognized.
     */
    private IMessageHandler mDefaultHandler;
    private IWebRequestEngineDelegate mWebDelegate;
    private IProcessMessagesEngineDelegate mDelegate;
    /**
     * Sent as the reason parameter of every pull unless setPullReason changes it.
     */
    private PullReason mPullReason = PullReason.PullReasonScheduled;
    /**
     * Null leaves software_rev out of the pull URL; mPatch likewise leaves out patch.
     */
    private SoftwareVersion mVersion;
    private SoftwareVersion mPatch;
    /**
     * mTotal and mProcessed are read and written only inside synchronized(this), because item
     * answers and removal outcomes arrive through callbacks.
     */
    private long mTotal;
    private long mProcessed;

    public ProcessMessagesEngine() {
    }

    /**
     * The handler calls the registrar back for each kind it wants and may also claim the default
     * slot, so one handler can be stored under several keys.
     */
    public void addMessageHandler(final IMessageHandler handler) {
        handler.selfRegister(new MessageHandlerRegistrar() {
            @Override
            public void registerMessageType(String type, String action) {
                mHandlersByKind.put(kind(type, action), handler);
            }

            @Override
            public void registerAsDefaultMessageHandler() {
                mDefaultHandler = handler;
            }
        });
    }

    public void setWebRequestEngineDelegate(IWebRequestEngineDelegate delegate) {
        mWebDelegate = delegate;
    }

    public void setProcessMessagesEngineDelegate(IProcessMessagesEngineDelegate delegate) {
        mDelegate = delegate;
    }

    public void setPullReason(PullReason pullReason) {
        mPullReason = pullReason;
    }

    public void setVersionNumber(SoftwareVersion version) {
        mVersion = version;
    }

    public void setPatchNumber(SoftwareVersion patch) {
        mPatch = patch;
    }

    /** Sends the pull; the rest of the run follows from the service's answer. */
    public void start() {
        // Every value goes through encode, so a reason or version holding '&' or spaces cannot
        // break the query string.
        StringBuilder url = new StringBuilder(TODO_SERVICE_URL.getValue()).append("/getItems?reason=")
                .append(encode(mPullReason.getReason()));
        if (mVersion != null) {
            url.append("&software_rev=").append(encode(mVersion.getString()));
        }
        if (mPatch != null) {
            url.append("&patch=").append(encode(mPatch.getString()));
        }
        // The parser fills this collection, and the listener below reads the same instance once
        // parsing has finished.
        final TodoItemCollection items = new TodoItemCollection();
        mWebDelegate.sendWebRequest(request(url.toString()), new GetTodoItemsResponseParser(items),
                new DefaultAmazonWebserviceCallListener() {
                    @Override
                    public void onResponseComplete(Object response) {
                        // A missing response and a parsed error element are both reported as a
                        // server error, and dispatch never runs for them.
                        if (response == null || ((GetTodoItemsResponse) response).getError() != null) {
                            mDelegate.processMessagesFailed(ProcessMessagesEngine.this,
                                    ProcessMessagesError.ProcessMessagesErrorServerError);
                        } else {
                            dispatch(items);
                        }
                    }

                    @Override
                    public void onParseError(ParseError error) {
                        mDelegate.processMessagesFailed(ProcessMessagesEngine.this,
                                ProcessMessagesError.ProcessMessagesErrorServerError);
                    }

                    @Override
                    public void onNetworkFailure() {
                        mDelegate.processMessagesFailed(ProcessMessagesEngine.this,
                                ProcessMessagesError.ProcessMessagesErrorNetworkError);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        mDelegate.processMessagesFailed(ProcessMessagesEngine.this,
                                ProcessMessagesError.ProcessMessagesErrorAuthenticationFailed);
                    }
                });
    }

    /**
     * Removed items are passed to their handler's messageRemoved and never counted, so the total
     * covers only items that will be handled.
     */
    private void dispatch(TodoItemCollection items) {
        List<TodoItem> toHandle = new ArrayList<TodoItem>();
        for (TodoItem item : items) {
            IMessageHandler handler = handlerFor(item);
            if (!item.isRemoved()) {
                toHandle.add(item);
            } else if (handler != null) {
                handler.messageRemoved(this, item);
            }
        }
        // The counters are set before any handler runs, because a handler may answer synchronously
        // and itemDone must count against the final total.
        synchronized (this) {
            mTotal = toHandle.size();
            mProcessed = 0;
        }
        Log.i(TAG, "Received " + toHandle.size() + " todo items");
        mDelegate.allMessagesReceived(this);
        // With nothing to handle, processedMessages(0, 0) is the only completion signal, since
        // itemDone will never be called.
        if (toHandle.isEmpty()) {
            mDelegate.processedMessages(this, 0, 0);
            return;
        }
        for (final TodoItem item : toHandle) {
            final IMessageHandler handler = handlerFor(item);
            // Only the first answer per item counts; later ones are just logged, so a double
            // answer cannot push mProcessed past mTotal or send a second removal.
            final AtomicBoolean answered = new AtomicBoolean(false);
            MessageHandlerCallback callback = new MessageHandlerCallback() {
                @Override
                public void messageHandled(MessageResult result) {
                    if (answered.compareAndSet(false, true)) {
                        itemHandled(item, result);
                    } else {
                        Log.w(TAG, "Item answered twice: " + item.getTypeString() + "/" + item.getActionString());
                    }
                }
            };
            // An item with neither a matching nor a default handler is answered Unrecognized,
            // which is not Failed, so it is still removed at the service.
            if (handler == null) {
                callback.messageHandled(MessageResult.MessageResultUnrecognized);
            } else {
                handler.handleMessage(this, item, callback);
            }
        }
    }

    /**
     * The exact type/action match takes priority over the default handler.
     */
    private IMessageHandler handlerFor(TodoItem item) {
        IMessageHandler handler = mHandlersByKind.get(kind(item.getTypeString(), item.getActionString()));
        return handler != null ? handler : mDefaultHandler;
    }

    private void itemHandled(TodoItem item, final MessageResult result) {
        Log.i(TAG, "Item " + item.getTypeString() + "/" + item.getActionString() + " handled: " + result);
        // A Failed item is counted as done but not removed, so the service offers it again on the
        // next pull.
        if (result == MessageResult.MessageResultFailed) {
            itemDone();
            return;
        }
        // For example action "add", type "book", no key and result Unrecognized give
        // base/removeItem?action=add&type=book&result=MessageResultUnrecognized.
        StringBuilder url = new StringBuilder(TODO_SERVICE_URL.getValue()).append("/removeItem?action=")
                .append(encode(item.getActionString())).append("&type=").append(encode(item.getTypeString()));
        if (item.getKey() != null) {
            url.append("&key=").append(encode(item.getKey()));
        }
        url.append("&result=").append(encode(result.name()));
        // All four outcomes count the item as done without inspecting the answer, so progress
        // always reaches the total even when a removal does not succeed.
        mWebDelegate.sendWebRequest(request(url.toString()), new RemoveTodoItemResponseParser(),
                new DefaultAmazonWebserviceCallListener() {
                    @Override
                    public void onResponseComplete(Object response) {
                        itemDone();
                    }

                    @Override
                    public void onParseError(ParseError error) {
                        itemDone();
                    }

                    @Override
                    public void onNetworkFailure() {
                        itemDone();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        itemDone();
                    }
                });
    }

    /**
     * The counter is bumped under the lock, and the delegate is called outside it; the last item
     * reports processed equal to total.
     */
    private void itemDone() {
        long processed;
        long total;
        synchronized (this) {
            processed = ++mProcessed;
            total = mTotal;
        }
        mDelegate.processedMessages(this, processed, total);
    }

    private static WebRequest request(String url) {
        WebRequest request = new WebRequest();
        request.setAuthenticationRequired(true);
        request.setUrl(url);
        request.setVerb(HttpVerb.HttpVerbGet);
        return request;
    }

    private static String kind(String type, String action) {
        return type + "/" + action;
    }

    /**
     * String.valueOf turns a null value into the text "null". UTF-8 is a charset every Java
     * platform must support, so the catch is not expected to run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
