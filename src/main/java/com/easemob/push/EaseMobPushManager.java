/*
 * Receives publish-subscribe push items over an XMPP connection and passes each one on. In push
 * mode it becomes an app broadcast or a notification; otherwise it becomes a timestamped callback.
 * The class can also subscribe to and publish on pubsub nodes. init stores the connection manager
 * and registers a Smack connection listener, plus a packet listener guarded by PubSubPacketFilter.
 * Every packet that passes the filter goes to processPushPacket, which chooses between
 * broadcastPush and the CallbackRegistry. Connection events are re-posted through one Handler to
 * the registered ConnectionListener list, and subscription state is kept per app key and user in
 * default shared preferences.
 */
package com.easemob.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.easemob.EaseMob;
import com.easemob.EaseMobService;
import com.easemob.callback.CallbackRegistry;
import com.easemob.chat.EaseMobChatManager;
import com.easemob.chat.callbacks.ConnectionListener;
import com.easemob.chat.packet.pubsub.PushPayload;
import com.easemob.core.EMConfig;
import com.easemob.core.ConnectionManager;
import com.easemob.exceptions.EMResourceNotExistException;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.Header;
import org.jivesoftware.smackx.packet.HeadersExtension;
import org.jivesoftware.smackx.pubsub.EmbeddedPacketExtension;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.EventElementType;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;

public class EaseMobPushManager {

	private static final String TAG = "EaseMobPush";
	private Context applicationContext = null;

	private ConnectionManager connectionManager;

	/**
	 * Set by the constructor as well as by create(), so getInstance returns the most recently
	 * constructed manager, or null before any exists.
	 */
	private static EaseMobPushManager instance = null;
	/**
	 * Copy-on-write, so the runnables posted to the handler can iterate it while listeners are
	 * added or removed on other threads; duplicates are allowed.
	 */
	private final List<ConnectionListener> remoteConnectionListeners = new CopyOnWriteArrayList<ConnectionListener>();

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs the manager. Every listener callback below runs on that thread, and
	 * constructing the manager on a thread without a Looper fails.
	 */
	private Handler handler;
	
	private static int notifyId = 3000; //push notification id

	public static EaseMobPushManager getInstance() {
		return instance;
	}

	public EaseMobPushManager() {
		handler = new Handler();
		instance = this;
	}

	public static void create() {
		instance = new EaseMobPushManager();
	}

	/**
	 * Must run after the connection manager holds a connection, since getConnection() is
	 * dereferenced at once. Only EaseMobException escapes; any other failure is logged and init
	 * returns with whatever listeners were already registered.
	 */
	public void init(Context applicationContext, ConnectionManager connectionManager) {
		this.applicationContext = applicationContext;
		this.connectionManager = connectionManager;
		try {
			XMPPConnection connection = connectionManager.getConnection();
			connectionManager.addConnectionListener(new MyConnectionListener());
			// Accepts only message packets whose pubsub event is an items element, whose first
			// child is item and whose node name contains the app key.
			connection.addPacketListener(this.pubsubListener,
					new PubSubPacketFilter(EventElementType.items.toString(), "item", EaseMob.APPKEY));

			ArrayList<Message> offlineMsg = null;
			// Offline pubsub items are fetched only outside push mode.
			if(!EaseMob.isPushMode){
				EaseMobChatManager.getInstance().retrieveOfflinePubSub();
			}

			//trigger the connection event.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Runs later on the handler thread; when init itself runs on that thread,
					// listeners get onConnected only after init has returned.
					for (final ConnectionListener listener : remoteConnectionListeners) {
						if (listener != null) {
							listener.onConnected();
						}
					}
				}
			});

			if(offlineMsg != null){
				processOfflinePush(offlineMsg);
			}
		} catch (Exception e) {
			if (e instanceof EaseMobException) {
				// rethrown although the signature declares no checked exception
				throw sneakyThrow(e);
			}
			e.printStackTrace();
			EMLog.e(TAG, e.toString());
		}
	}

	/**
	 * Handles the given messages on a new background thread. It polls once per second until
	 * EMConfig.sandboxMode is true, then processes each message in order and empties the list.
	 */
	private void processOfflinePush(final ArrayList<Message> offlineMsg) {
		new Thread() {
			public void run() {
				try {
						while (!EMConfig.sandboxMode) {
							Thread.sleep(1000);
						}
						for (Message packet : offlineMsg) {
							EMLog.d(TAG, "process offline push msg received early:" + packet.toXML());
							processPushPacket(packet);
						}
						offlineMsg.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Expects a message carrying a pubsub event with an items child, as PubSubPacketFilter
	 * ensures, and items whose payload is a PushPayload; other packets fail in the casts.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void processPushPacket(Packet message) {
		ItemsExtension items = (ItemsExtension) ((EventElement) message.getExtension("event",
				PubSubNamespace.EVENT.getXmlns())).getEvent();
		// The delivery time comes from the delayed-delivery extension, trying the urn:xmpp:delay
		// form first and the older jabber:x:delay form second; with neither, the item counts as
		// received now.
		DelayInformation inf = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
		if(inf==null){
			inf = (DelayInformation) message.getExtension("x", "jabber:x:delay");
		}
		
		for (Item item : (List<Item>) (List) items.getItems()) {
			PayloadItem payloadItem = (PayloadItem) item;
			PushPayload p = (PushPayload) payloadItem.getPayload();
			String msg = p.getContent();
			
			// process the message	
			EMLog.d(TAG, "On Push: "+msg);
			
			if(EaseMob.isPushMode){ // broadcast to the app, only the first item
				broadcastPush(msg);
				return;
			}else{
				// Outside push mode every item is reported, each with the same timestamp taken
				// from the enclosing message; a stamp of 5000 ms reports 5000 for every item.
				long when = 0;
				if(inf != null){
					when = inf.getStamp().getTime();
				}else{
					when = System.currentTimeMillis();
				}
				CallbackRegistry.getInstance().onPushReceived(when, msg);
			}
					
		}
	}
	
	private void broadcastPush(String msg){
		final String messagePrefix = "[sub:msg:";
		final String notificationPrefix = "[sub:";
		// "[sub:msg:" must be tested before "[sub:", because the shorter prefix also matches it.
		// For example, "[sub:msg:hello]" broadcasts "hello", and "[sub:hi]rest" shows a
		// notification with "hi". A text with a prefix but no closing "]" is shown whole as a
		// notification.
		if(msg.startsWith(messagePrefix) && msg.contains("]")){
			String sub = msg.substring(messagePrefix.length());
			pushMessage(sub.substring(0,sub.indexOf("]")));
		}else{
			if(msg.startsWith(notificationPrefix) && msg.contains("]")){
				String sub = msg.substring(notificationPrefix.length());
				msg = sub.substring(0,sub.indexOf("]"));
			}
			
			// Each notification takes the current counter value and then advances it, so ids run
			// 3000, 3001 and so on, shared by all instances because the field is static. A message
			// with neither prefix is shown unchanged.
			CallbackRegistry.getInstance().showNotification(notifyId++, msg);
		}
	}
	
	/**
	 * Sends an ordered broadcast limited to the service's own package, with the push type and text
	 * as extras. If no EaseMobService instance exists, the message is dropped after logging.
	 */
	private void pushMessage(String msg){
		Intent intent = new Intent(EaseMobPush.PUSH_INTENT_ACTION);
		intent.putExtra(EaseMobPush.PUSH_INTENT_TYPE, EaseMobPush.PUSH_TYPE_MESSAGE);
		intent.putExtra(EaseMobPush.PUSH_MESSAGE, msg);
		
		EaseMobService service = EaseMobService.getInstance();
		if(service != null){
			Log.d(TAG, "send push message:" + msg);
			intent.setPackage(service.getPackageName());
			service.sendOrderedBroadcast(intent, null);
		}else{
			Log.e(TAG, "service is null");
		}
	}

	private static List<String> getSubscriptionIds(Packet packet) {

		List<String> subscriptionIds = null;
		PacketExtension headersExt = packet.getExtension("headers", "http://jabber.org/protocol/shim");
		if (headersExt != null) {
			HeadersExtension headers = (HeadersExtension) headersExt;
			subscriptionIds = new ArrayList<String>(headers.getHeaders().size());
			for (Header header : headers.getHeaders()) {
				subscriptionIds.add(header.getValue());
			}
		}
		return subscriptionIds;
	}

	/**
	 * Returns without subscribing or touching the stored flag when any current subscription names
	 * exactly nodeName. A server error whose message contains 404 becomes EaseMobException with
	 * message 404; any other XMPPException is rethrown with its message.
	 */
	public static void subscribeToChannel(String nodeName, XMPPConnection connection) throws EaseMobException {
		Node node = null;
		boolean needSubscribe = true;
		PubSubManager mgr = new PubSubManager(connection, "pubsub." + EaseMob.DOMAIN);
		try {

			List<Subscription> subscriptions = mgr.getSubscriptions();
			for (Subscription subscription : subscriptions) {
				String thisNode = subscription.getNode();
				EMLog.d(TAG, "subscribed to node:" + thisNode);
				if (thisNode.equals(nodeName)) {
					needSubscribe = false;
					EMLog.d(TAG, "already subscribed to node :" + thisNode);
					break;
				}
			}
			if (needSubscribe) {
				EMLog.d(TAG, "need to subscribe to node :" + nodeName);
				node = mgr.getNode(nodeName);
			} else {
				return;
			}

		} catch (XMPPException e) {
			EMLog.e(TAG, "subscribeToChannel:mgr.getNode failed: " + e.getMessage());
			String resource_not_exist = "404";
			String msg = e.getMessage();
			if (msg != null && msg.contains(resource_not_exist)) {
				throw new EaseMobException(resource_not_exist);
			}
			e.printStackTrace();
			throw new EaseMobException(e.getMessage());
		}

		try {
			String userId = connection.getUser();
			// The subscription uses a bare id: u1@host/EaseMob becomes u1@host, while an id with
			// any other resource is kept whole.
			if(userId.endsWith("/EaseMob")){
				userId = userId.substring(0, userId.indexOf("/EaseMob"));
			}
			EMLog.d(TAG, "subscribe with user:"+userId);
			node.subscribe(userId);
			// The flag is stored under the full user string, resource included, so getIsSubscribed
			// must be given connection.getUser() in the same form to find it.
			setIsSubscribed(connection.getUser(), true);
		} catch (XMPPException e) {
			EMLog.e(TAG, "subscribeToChannel:n.subscribe failed: " + e.getMessage());
			throw new EaseMobException(e.getMessage());
		}

	}

	/**
	 * Looks up the node on the pubsub service of EaseMob.DOMAIN and turns a 404 error into
	 * EMResourceNotExistException, then publishes one item with a null id. The message is placed
	 * inside the entry element as-is, so it must already be well-formed XML content.
	 */
	public void publish(String topic, String message) throws EaseMobException {
		PubSubManager pubsubmanager = new PubSubManager(ConnectionManager.getInstance().getConnection(), "pubsub."
				+ EaseMob.DOMAIN);
		Node pubsub = null;
		try {
			pubsub = pubsubmanager.getNode(topic);
			
		} catch (XMPPException e) {
			EMLog.e(TAG, "publish:mgr.getNode failed: " + e.getMessage());
			String resource_not_exist = "404";
			String msg = e.getMessage();
			if (msg != null && msg.contains(resource_not_exist)) {
				throw new EMResourceNotExistException();
			}
			e.printStackTrace();
			throw new EaseMobException(e.getMessage());
		}

		final SimplePayload simplePayload = new SimplePayload("content", "easemob:push", "<entry xmlns='easemob:pubsub'>" + message
				+ "</entry>");
		@SuppressWarnings("rawtypes")
		final PayloadItem payloadItem = new PayloadItem(null, simplePayload);
		((LeafNode) pubsub).publish(payloadItem);

	}

	/**
	 * Null listeners are ignored. When the connection is already up, only the new listener gets
	 * onConnected; because the loop matches by equals, a listener added twice is called once per
	 * stored copy.
	 */
	public void addConnectionListener(final ConnectionListener listener) {
		if (listener != null) {
			this.remoteConnectionListeners.add(listener);
			if (connectionManager != null && connectionManager.getConnection().isConnected()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (final ConnectionListener value : remoteConnectionListeners) {
							if (value != null && value.equals(listener)) {
								value.onConnected();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * List.remove drops only the first matching entry, so a listener added twice stays registered
	 * once.
	 */
	public void removeConnectionListener(ConnectionListener listener) {
		if (listener != null) {
			this.remoteConnectionListeners.remove(listener);
		}
	}

	/**
	 * Relays Smack connection events to the registered listeners on the handler thread;
	 * reconnectionFailed only logs and reaches no listener.
	 */
	private class MyConnectionListener implements org.jivesoftware.smack.ConnectionListener {

		@Override
		public void connectionClosed() {
			EMLog.d(TAG, "closing connection");
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (final ConnectionListener value : remoteConnectionListeners) {
						if (value != null) {
							value.onDisConnected("connectionClosed");
						}
					}
				}
			});

		}

		@Override
		public void connectionClosedOnError(final Exception exception) {
			EMLog.d(TAG, "connectionClosedOnError");
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (final ConnectionListener value : remoteConnectionListeners) {
						if (value != null) {
							value.onDisConnected("connectionClosedOnError:" + exception.getMessage());
						}
					}
				}
			});
		}

		@Override
		public void reconnectingIn(final int seconds) {
			EMLog.d(TAG, "reconnectingIn in " + seconds);
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (final ConnectionListener value : remoteConnectionListeners) {
						if (value != null) {
							value.onReConnecting();
						}
					}
				}
			});
		}

		@Override
		public void reconnectionFailed(Exception exception) {
			EMLog.d(TAG, "reconnectionFailed");
		}

		@Override
		public void reconnectionSuccessful() {
			EMLog.d(TAG, "reconnectionSuccessful");
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (final ConnectionListener value : remoteConnectionListeners) {
						if (value != null) {
							value.onReConnected();
						}
					}
				}
			});
		}
	};

	/**
	 * Every packet that passes the filter given in init goes straight to processPushPacket.
	 */
	PacketListener pubsubListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			processPushPacket(packet);
		}
	};


	/**
	 * Matches a message by its pubsub event child. The child's element name must equal
	 * firstElement, and its node must contain topicNodeName when that is set. When secondElement
	 * is set, the child must embed extensions, the first of them named secondElement. With the
	 * one-argument constructor, only the element name is checked.
	 */
	class PubSubPacketFilter implements PacketFilter {

		private String firstElement;
		private String secondElement;
		private String topicNodeName;
		
		public PubSubPacketFilter(String firstElement) {
			this.firstElement = firstElement;
		}

		public PubSubPacketFilter(String firstElement, String secondElement, String topicNodeName) {
			this.firstElement = firstElement;
			this.secondElement = secondElement;
			this.topicNodeName = topicNodeName;
		}

		@Override
		public boolean accept(Packet packet) {
			if (!(packet instanceof Message)) {
				return false;
			} else {
				PacketExtension event = packet.getExtension("event", PubSubNamespace.EVENT.getXmlns());
				if (event == null) {
					return false;
				} else {
					NodeExtension subElement = ((EventElement) event).getEvent();
					if (subElement == null) {
						return false;
					} else {
						if (subElement.getElementName().equals(this.firstElement)) {
							if (this.topicNodeName != null) {
								String topicNode = subElement.getNode();
								// A substring test, so a node named k1_feed passes for topic k1.
								if (!topicNode.contains(this.topicNodeName)) {
									return false;
								}
							}
							if (this.secondElement == null) {
	
								return true;
							} else if (subElement instanceof EmbeddedPacketExtension) {
								EmbeddedPacketExtension embeddedData = (EmbeddedPacketExtension) subElement;
								List<PacketExtension> embeddedPacketExtensions = embeddedData.getExtensions();
								// An items element with no children is rejected here.
								return embeddedPacketExtensions.size() > 0
										&& embeddedPacketExtensions.get(0).getElementName()
												.equals(this.secondElement);
							}
	
							return false;
						} else {
							return false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The key is APPKEY + userId + "subscribe", and commit writes synchronously, so the flag is
	 * stored before subscribeToChannel returns.
	 */
	private static void setIsSubscribed(String userId, boolean isSubscribe) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EaseMob.applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean((EaseMob.APPKEY + userId + "subscribe"), isSubscribe);
		editor.commit();
	}
	
	/**
	 * Reads the key that setIsSubscribed writes and returns false for any user never stored.
	 */
	public static boolean getIsSubscribed(String userId) {
		return PreferenceManager.getDefaultSharedPreferences(EaseMob.applicationContext).getBoolean(EaseMob.APPKEY + userId + "subscribe",
				false);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
