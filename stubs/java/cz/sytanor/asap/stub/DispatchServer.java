/*
 * start binds the push and listener sockets and the HTTP server to the loopback address, and
 * accept gives each socket a daemon thread that starts one thread per connection. A push
 * connection gets one request and one reply from answer, and is then closed. A listener connection
 * is answered with the device id (-1 if unregistered) and kept in listeners under the client id's
 * part before the last colon, so "uuid-1:12" is stored as "uuid-1". event writes to a kept socket
 * and reads its answer while holding that socket's lock, so two events to one phone cannot
 * interleave. answer, sms, confirm and command share the server's lock.
 */
package cz.sytanor.asap.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cz.sytanor.asap.comm.client.AsapCommandEnum;
import cz.sytanor.asap.comm.client.AsapContext;
import cz.sytanor.asap.comm.client.AsapParam;
import cz.sytanor.asap.comm.client.AsapResult;
import cz.sytanor.asap.comm.client.AsapState;
import cz.sytanor.asap.comm.client.Xml;

/**
 * STAND-IN for the ASAP dispatch server, which is not part of this project. It speaks the app's
 * protocol (see the project's comm/client classes) on this machine: requests on the push port, events
 * on the listener port, and HTTP for asap-init.php and the update APK. Its company, allowed phones,
 * vehicles and app version come from a data file (dispatch-data.xml); registered devices, vehicle
 * holders, actions with their reported states, photos and logs are kept in memory while it runs.
 * Operator commands come from its console (or are called by tests): see {@link #command(String)}.
 */
public class DispatchServer {

	/** A registered phone of the company. */
	public static class Device {
		public final String uuid;
		public final String phone;
		public final long deviceId;

		Device(String uuid, String phone, long deviceId) {
			this.uuid = uuid;
			this.phone = phone;
			this.deviceId = deviceId;
		}
	}

	/** An intervention assigned to a vehicle, with every state the crew reported. */
	public static class Action {
		public final long id;
		public final long vehicleId;
		public final Xml details;
		public final List<String> reports = new ArrayList<String>();
		public final List<String> documents = new ArrayList<String>();

		Action(long id, long vehicleId, Xml details) {
			this.id = id;
			this.vehicleId = vehicleId;
			this.details = details;
		}
	}

	private final Xml data;
	private final int pushPort, listenerPort, httpPort;
	private ServerSocket pushServer, listenerServer;
	private HttpServer httpServer;
	private volatile boolean running;

	public final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
	public final Map<Long, String> holders = new ConcurrentHashMap<Long, String>();
	public final Map<Long, Action> actions = new ConcurrentHashMap<Long, Action>();
	public final List<String> logs = new ArrayList<String>();
	private final Map<String, Socket> listeners = new ConcurrentHashMap<String, Socket>();
	private final Map<Socket, String> listenerClients = new ConcurrentHashMap<Socket, String>();
	private final List<String> manualRegistrations = new ArrayList<String>();
	private long nextActionId = 1000;

	public DispatchServer(File dataFile, int pushPort, int listenerPort, int httpPort) {
		this.data = new Xml(dataFile);
		this.pushPort = pushPort;
		this.listenerPort = listenerPort;
		this.httpPort = httpPort;
	}

	public static void main(String[] args) throws Exception {
		DispatchServer server = new DispatchServer(new File(args.length > 0 ? args[0] : "stubs/dispatch-data.xml"), 10071, 10072, 10080);
		server.start();
		System.out.println("dispatch stand-in: push 10071, listener 10072, http 10080; type 'help'");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			System.out.println(server.command(line));
		}
		server.stop();
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		pushServer = new ServerSocket(pushPort, 50, loopback);
		listenerServer = new ServerSocket(listenerPort, 50, loopback);
		httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 10);
		httpServer.createContext("/asap/asap-init.php", this::init);
		httpServer.createContext("/asap/update/", this::apk);
		httpServer.start();
		running = true;
		accept(pushServer, true);
		accept(listenerServer, false);
	}

	public void stop() {
		running = false;
		try {
			pushServer.close();
			listenerServer.close();
		} catch (IOException e) {
		}
		for (Socket s : listeners.values()) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		listeners.clear();
		httpServer.stop(0);
	}

	private void accept(final ServerSocket server, final boolean push) {
		Thread t = new Thread("stub-" + (push ? "push" : "listener")) {
			public void run() {
				while (running) {
					try {
						final Socket socket = server.accept();
						new Thread() {
							public void run() {
								if (push) {
									push(socket);
								} else {
									listen(socket);
								}
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// ---- data file ----

	private Xml company() {
		return data.item("company");
	}

	public long companyId() {
		return company().getAttValue("id").getLong();
	}

	private List<String> listAtt(String element, String att) {
		List<String> values = new ArrayList<String>();
		for (Xml x : data.list(element)) {
			values.add(x.getAtt(att));
		}
		return values;
	}

	private Xml phoneEntry(String number) {
		for (Xml p : data.list("phone")) {
			if (p.getAtt("number").equals(number)) {
				return p;
			}
		}
		throw new IllegalArgumentException("no phone " + number);
	}

	private Xml vehicle(long extId) {
		for (Xml v : data.list("vehicle")) {
			if (v.getAttValue("extId").getLong() == extId) {
				return v;
			}
		}
		return null;
	}

	private static String uuidOf(String clientId) {
		return clientId == null ? "" : clientId.substring(0, Math.max(clientId.lastIndexOf(':'), 0));
	}

	public Device device(String uuid) {
		return devices.get(uuid);
	}

	// ---- push port: one request, one answer ----

	private void push(Socket socket) {
		try {
			AsapContext request = new AsapContext();
			request.readFromOIS(socket.getInputStream(), true);
			AsapResult result = request.isNoData() ? new AsapResult().setState(AsapState.other_error) : answer(request);
			result.writeToOOS(socket.getOutputStream());
		} catch (IOException e) {
			System.out.println("stub push: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	synchronized AsapResult answer(AsapContext c) {
		String uuid = uuidOf(c.getClientID());
		Device device = devices.get(uuid);
		AsapResult result = new AsapResult().setState(AsapState.success);
		long vehicleId = c.getLongParam(AsapParam.VEHICLE_ID, -1);
		Action action = actions.get(c.getLongParam(AsapParam.ACTION_ID, -1));
		switch (c.getCommand().getCommandEnum()) {
			case ping:
				break;
			case disconnect:
				closeListener(uuid, c.getClientID());
				break;
			case check_app_version:
				if (!data.getAtt("version").equals(c.getStringParam(AsapParam.ASAP_VER, ""))) {
					result.addStringParam(AsapParam.ASAP_NEW_VERSION, updateUrl());
				}
				break;
			case check_phone_number:
				result.addBooleanParam(AsapParam.ASAP_ALLOWED, listAtt("phone", "number").contains(c.getStringParam(AsapParam.ASAP_PHONE_NUMBER, "")));
				break;
			case list_vehicles:
				result.addXmlParam(AsapParam.VEHICLE_DETAILS, vehicleList(uuid));
				break;
			case activate_vehicle:
				if (device == null || vehicle(vehicleId) == null) {
					result.setState(AsapState.unknown_client);
				} else if (holders.containsKey(vehicleId) && !holders.get(vehicleId).equals(uuid)) {
					result.setState(AsapState.vehicle_locked);
					result.addStringParam(AsapParam.ASAP_PHONE_NUMBER, devices.get(holders.get(vehicleId)).phone);
				} else {
					holders.put(vehicleId, uuid);
				}
				break;
			case deactivate_vehicle:
				holders.remove(vehicleId, uuid);
				break;
			case action_accepted_by_client:
			case action_rejected_by_client:
			case action_canceled_by_client:
			case action_finished:
			case vehicle_state:
				if (action == null) {
					if (c.getLongParam(AsapParam.ACTION_ID, -1) != -1) {
						result.setState(AsapState.server_error);
					}
				} else {
					action.reports.add(c.getCommand().getName() + ":" + c.getIntParam(AsapParam.ACTION_STATE, -1)
							+ (c.getParams().containsKey(AsapParam.ADDITIONAL_STATE_DATA) ? ":" + c.getStringParam(AsapParam.ADDITIONAL_STATE_DATA, "") : ""));
				}
				break;
			case send_documentation:
				if (action == null) {
					result.setState(AsapState.server_error);
				} else {
					action.documents.add(c.getStringParam(AsapParam.Documentation_contentName, "") + ":"
							+ c.getBytesParam(AsapParam.Documentation_contentBytes).length);
				}
				break;
			case send_information:
				logs.add(c.getStringParam(AsapParam.Information_contentName, "") + ":" + c.getBytesParam(AsapParam.Information_contentBytes).length);
				break;
			case custom:
				if ("register".equals(c.getStringParam(AsapParam.ASAP_COMMAND, ""))) {
					String chip = c.getStringParam(AsapParam.VEHICLE_NFC_ID, "");
					if (!listAtt("vehicle", "tagId").contains(chip)) {
						result.setState(AsapState.server_error);
					} else {
						manualRegistrations.add(uuid + " " + c.getStringParam(AsapParam.ASAP_PHONE_NUMBER, ""));
					}
				}
				break;
			default:
				result.setState(AsapState.server_error);
		}
		return result;
	}

	private String updateUrl() {
		return "http://127.0.0.1:" + httpPort + "/asap/update/" + data.getAtt("apk");
	}

	private Xml vehicleList(String uuid) {
		Xml list = new Xml("vehicles");
		for (Xml v : data.list("vehicle")) {
			Xml x = list.add("vehicle");
			for (String att : new String[] { "extId", "desc", "plate", "load", "arm", "winch", "repair", "tagId" }) {
				x.setAtt(att, v.getAtt(att));
			}
			String holder = holders.get(v.getAttValue("extId").getLong());
			if (holder == null) {
				x.setAtt("state", 0);
			} else if (holder.equals(uuid)) {
				x.setAtt("state", 1);
			} else {
				x.setAtt("state", 17);
				x.setAtt("blockedByPhone", devices.get(holder).phone);
			}
		}
		return list;
	}

	// ---- listener port: the app's connection for events ----

	private void listen(Socket socket) {
		try {
			AsapContext hello = new AsapContext();
			hello.readFromOIS(socket.getInputStream(), true);
			if (hello.getClientID() == null) {
				return; // a port check: connected and closed without a word
			}
			String uuid = uuidOf(hello.getClientID());
			Device device = devices.get(uuid);
			AsapResult result = new AsapResult().setState(AsapState.success);
			result.addLongParam(AsapParam.DEVICE_ID, device == null ? -1 : device.deviceId);
			synchronized (socket) {
				result.writeToOOS(socket.getOutputStream());
			}
			listenerClients.put(socket, hello.getClientID());
			Socket old = listeners.put(uuid, socket);
			if (old != null && old != socket) {
				old.close();
			}
		} catch (IOException e) {
			// the app's client closed before it was answered
		}
	}

	/** The listener of that client id (a newer client of the same phone keeps its own). */
	private void closeListener(String uuid, String clientId) {
		Socket socket = listeners.get(uuid);
		if (socket != null && clientId.equals(listenerClients.get(socket))) {
			listeners.remove(uuid, socket);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public boolean isConnected(String uuid) {
		return listeners.containsKey(uuid);
	}

	/** Writes an event to the app and waits for its answer; false when the app is not connected. */
	public boolean event(String uuid, AsapCommandEnum command, Map<String, String> params) {
		Socket socket = listeners.get(uuid);
		if (socket == null) {
			return false;
		}
		AsapContext context = new AsapContext();
		context.setCommand(command.getCommand());
		for (Map.Entry<String, String> p : params.entrySet()) {
			context.addStringParam(p.getKey(), p.getValue());
		}
		try {
			synchronized (socket) {
				context.writeToOOS(socket.getOutputStream());
				AsapResult answer = new AsapResult();
				answer.readFromOIS(socket.getInputStream());
				return AsapState.success.equals(answer.getState());
			}
		} catch (IOException e) {
			listeners.remove(uuid, socket);
			return false;
		}
	}

	private static Map<String, String> params(String... keyValues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private int toAll(AsapCommandEnum command, Map<String, String> params) {
		int reached = 0;
		for (String uuid : new ArrayList<String>(listeners.keySet())) {
			if (event(uuid, command, params)) {
				reached++;
			}
		}
		return reached;
	}

	// ---- registration ----

	/** A registration SMS the phone network hands over: "ASAP <chip id> <uuid>" from the sender's number. */
	public synchronized String sms(String senderPhone, String text) {
		String[] parts = text.trim().split("\\s+");
		if (parts.length != 3 || !"ASAP".equals(parts[0]) || !listAtt("vehicle", "tagId").contains(parts[1].toLowerCase())) {
			return "refused: " + text;
		}
		return register(parts[2], senderPhone);
	}

	/** The operator confirms a manual registration (the crew called after sending it). */
	public synchronized String confirm(String phone) {
		for (String r : manualRegistrations) {
			if (r.endsWith(" " + phone)) {
				manualRegistrations.remove(r);
				return register(r.substring(0, r.indexOf(' ')), phone);
			}
		}
		return "no manual registration from " + phone;
	}

	private String register(String uuid, String phone) {
		if (!listAtt("phone", "number").contains(phone)) {
			return "refused: phone " + phone + " not allowed";
		}
		Device device = new Device(uuid, phone, devices.size() + 1);
		devices.put(uuid, device);
		Xml company = new Xml("company");
		for (String att : new String[] { "name", "ic", "depoLat", "depoLon" }) {
			company.setAtt(att, company().getAtt(att));
		}
		boolean sent = event(uuid, AsapCommandEnum.device_registered, params(AsapParam.DEVICE_ID, "" + device.deviceId,
				AsapParam.PARTNER_ID, "" + companyId(), AsapParam.ASAP_PHONE_NUMBER, phone, AsapParam.DEVICE_TYPE, "phone",
				AsapParam.DEVICE_CONFIG, android.util.Base64.encodeToString(company.toByteArray(), android.util.Base64.DEFAULT)));
		return "registered device " + device.deviceId + " (" + phone + ")" + (sent ? "" : ", app not connected");
	}

	// ---- operator ----

	/** One operator command; the answer says what happened. */
	public synchronized String command(String line) {
		String[] a = line.trim().split("\\s+", 3);
		try {
			switch (a[0]) {
				case "assign":
					return assign(Long.parseLong(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0);
				case "timeout":
					return send(action(a[1]), AsapCommandEnum.action_accept_timeout);
				case "cancel":
					return send(action(a[1]), AsapCommandEnum.custom, AsapParam.ASAP_CANCELED, "true");
				case "switch":
					return send(action(a[1]), AsapCommandEnum.custom, AsapParam.ASAP_SWITCH_ACTION_TYPE, a[2]);
				case "extend":
					return send(action(a[1]), AsapCommandEnum.custom, AsapParam.ASAP_ACTION_ASSIGN_EXPIRES, a[2]);
				case "message":
					return "message to " + toAll(AsapCommandEnum.service_message,
							params(AsapParam.ServiceMessage_operatorMessage, line.trim().substring(8).trim())) + " device(s)";
				case "update":
					data.setAtt("version", a[1]);
					return "update to " + toAll(AsapCommandEnum.service_message, params(AsapParam.ServiceMessage_appUpdateAvailable, updateUrl())) + " device(s)";
				case "shutdown":
					return "shutdown to " + toAll(AsapCommandEnum.custom, params(AsapParam.ASAP_SHUTDOWN, "true")) + " device(s)";
				case "flushlog":
					return "flush to " + toAll(AsapCommandEnum.custom, params(AsapParam.ASAP_FLUSH_LOG, "true")) + " device(s)";
				case "addvehicle": {
					String[] v = line.trim().split("\\s+");
					Xml x = data.add("vehicle").setAtt("extId", v[1]).setAtt("plate", v[2]).setAtt("tagId", v[3].toLowerCase())
							.setAtt("desc", v.length > 4 ? v[4] : "Vehicle").setAtt("load", "3.5");
					return "vehicle " + x.getAtt("extId") + " added; " + vehicles();
				}
				case "removevehicle":
					data.getEl().removeChild(vehicle(Long.parseLong(a[1])).getEl());
					holders.remove(Long.parseLong(a[1]));
					return "vehicle " + a[1] + " removed; " + vehicles();
				case "freevehicle":
					holders.remove(Long.parseLong(a[1]));
					return "vehicle " + a[1] + " freed; " + vehicles();
				case "denyphone":
					data.getEl().removeChild(phoneEntry(a[1]).getEl());
					return "phone " + a[1] + " no longer allowed";
				case "sms":
					return sms(a[1], a[2]);
				case "confirm":
					return confirm(a[1]);
				case "state":
					return state();
				default:
					return "commands: assign <vehicle> [type], timeout|cancel <action>, switch <action> <type>, extend <action> <ms>,"
							+ " message <text>, update <version>, shutdown, flushlog, addvehicle <id> <plate> <chip> [desc],"
							+ " removevehicle|freevehicle <id>, denyphone <phone>, sms <phone> <text>, confirm <phone>, state";
			}
		} catch (RuntimeException e) {
			return "cannot: " + line + " (" + e + ")";
		}
	}

	private String vehicles() {
		int reached = 0;
		for (String uuid : new ArrayList<String>(listeners.keySet())) {
			if (event(uuid, AsapCommandEnum.list_vehicles, params(AsapParam.VEHICLE_DETAILS,
					android.util.Base64.encodeToString(vehicleList(uuid).toByteArray(), android.util.Base64.DEFAULT)))) {
				reached++;
			}
		}
		return "list sent to " + reached + " device(s)";
	}

	private Action action(String id) {
		Action action = actions.get(Long.parseLong(id));
		if (action == null) {
			throw new IllegalArgumentException("no action " + id);
		}
		return action;
	}

	private String send(Action action, AsapCommandEnum command, String... keyValues) {
		Map<String, String> p = params(AsapParam.ACTION_ID, "" + action.id, AsapParam.VEHICLE_ID, "" + action.vehicleId);
		p.putAll(params(keyValues));
		String holder = holders.get(action.vehicleId);
		return command.name() + " " + action.id + (holder != null && event(holder, command, p) ? " sent" : " not delivered");
	}

	/** A new intervention for a vehicle: it goes to the phone that holds the vehicle. */
	public long assignAction(long vehicleId, int operationType) {
		String holder = holders.get(vehicleId);
		Xml v = vehicle(vehicleId);
		if (holder == null || v == null) {
			return -1;
		}
		long id = nextActionId++;
		Xml details = new Xml("action");
		Xml template = data.item("action");
		for (String att : new String[] { "clientName", "phone", "carDesc", "carWeight", "carType", "carState", "carPosition",
				"incidentDesc", "serviceAddress", "serviceLat", "serviceLon", "distanceToService", "targetAddress", "targetLat",
				"targetLon", "distanceToTarget", "routeLength", "targetPicturesRequired", "servicePicturesRequired", "validFrom",
				"validTo", "firstName", "surname", "productCode", "description", "contractNumber", "customTextDataList",
				"ownerName", "vipClient" }) {
			details.setAtt(att, template.getAtt(att));
		}
		details.setAtt("operationType", operationType);
		details.setAtt("plate", template.getAtt("plate"));
		Action action = new Action(id, vehicleId, details);
		actions.put(id, action);
		long expires = data.getAttValue("acceptMillis").getLong(600000);
		event(holder, AsapCommandEnum.action_assigned_by_server, params(AsapParam.ACTION_ID, "" + id, AsapParam.VEHICLE_ID, "" + vehicleId,
				AsapParam.ACTION_DETAILS, android.util.Base64.encodeToString(details.toByteArray(), android.util.Base64.DEFAULT),
				AsapParam.ASAP_ACTION_ASSIGN_EXPIRES, "" + expires));
		return id;
	}

	private String assign(long vehicleId, int operationType) {
		long id = assignAction(vehicleId, operationType);
		return id < 0 ? "vehicle " + vehicleId + " is not active on any phone" : "action " + id + " assigned to vehicle " + vehicleId;
	}

	private String state() {
		StringBuilder sb = new StringBuilder();
		for (Device d : devices.values()) {
			sb.append("device ").append(d.deviceId).append(' ').append(d.phone).append(isConnected(d.uuid) ? " connected" : "").append('\n');
		}
		for (Map.Entry<Long, String> h : holders.entrySet()) {
			sb.append("vehicle ").append(h.getKey()).append(" held by ").append(devices.get(h.getValue()).phone).append('\n');
		}
		for (Action action : actions.values()) {
			sb.append("action ").append(action.id).append(" vehicle ").append(action.vehicleId).append(' ').append(action.reports)
					.append(" photos ").append(action.documents).append('\n');
		}
		return sb.append("logs ").append(logs).toString();
	}

	// ---- HTTP ----

	private void init(HttpExchange exchange) throws IOException {
		String body = String.join(";", listAtt("phone", "number")) + "\n" + String.join(";", listAtt("vehicle", "tagId")) + "\n";
		reply(exchange, 200, body.getBytes());
	}

	private void apk(HttpExchange exchange) throws IOException {
		File apk = new File(data.getAtt("apkDir"), data.getAtt("apk"));
		if (apk.isFile()) {
			reply(exchange, 200, Files.readAllBytes(apk.toPath()));
		} else {
			reply(exchange, 404, new byte[0]);
		}
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
