/*
 * Stand-in for the quiz web service that response.java calls (aceservice.asmx, namespace http://tempuri.org/),
 * which can't be had here: its six SOAP methods, computed from quizdata.txt beside this file and from the calls
 * before them, with all state in memory. Listens on localhost only and speaks HTTPS, with a certificate for
 * quizservice.example that it makes once with the JDK's keytool in target/aceservice.p12. The port given is a proxy
 * that tunnels each CONNECT to the service, so the app reaches it through the JVM's https.proxyHost and
 * https.proxyPort, and trusts it through javax.net.ssl.trustStore (see README.md). Run it from the project folder:
 *     java stubs/aceservice/AceService.java [port]
 */
package aceservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AceService implements HttpHandler
{
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String KEYSTORE = "target/aceservice.p12", PASSWORD = "aceservice";

	/** Saved answers: test id, then question id, to the answer text. */
	public final Map<String, Map<String, String>> answers = new ConcurrentHashMap<String, Map<String, String>>();
	/** Support requests, each its fields by name. */
	public final List<Map<String, String>> supportRequests = new CopyOnWriteArrayList<Map<String, String>>();

	private final Map<String, Long> started = new ConcurrentHashMap<String, Long>();
	private final Map<String, List<String[]>> records = new LinkedHashMap<String, List<String[]>>();
	private final HttpsServer server;
	private final ServerSocket proxy;

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new AceService(port);
		System.out.println("Quiz service stand-in, through the HTTPS proxy on localhost:" + port);
	}

	public AceService(int port) throws Exception
	{
		for (String line : Files.readAllLines(Paths.get("stubs/aceservice/quizdata.txt"), StandardCharsets.UTF_8))
		{
			if (!line.isEmpty() && !line.startsWith("#"))
			{
				String[] fields = line.split("\\|");
				records.computeIfAbsent(fields[0], k -> new ArrayList<String[]>()).add(fields);
			}
		}
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext("/", this);
		server.start();
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client)).start();
				}
			}
			catch (IOException closed)
			{
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() throws IOException
	{
		proxy.close();
		server.stop(0);
	}

	private static SSLContext sslContext() throws Exception
	{
		Path store = Paths.get(KEYSTORE);
		if (!Files.exists(store))
		{
			Files.createDirectories(store.getParent());
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", KEYSTORE, "-storepass", PASSWORD,
					"-alias", "aceservice", "-keyalg", "RSA", "-dname", "CN=quizservice.example", "-ext", "SAN=dns:quizservice.example", "-validity", "3650").inheritIO().start();
			if (keytool.waitFor() != 0)
			{
				throw new IOException("keytool failed");
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store))
		{
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	/** Answers a proxy's CONNECT, whatever host it names, and then joins the client to the service both ways. */
	private void tunnel(Socket client)
	{
		try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort()))
		{
			InputStream in = from.getInputStream();
			for (int newlines = 0; newlines < 4;)
			{
				int b = in.read();
				if (b < 0)
				{
					return;
				}
				newlines = b == '\r' || b == '\n' ? newlines + 1 : 0;
			}
			from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread back = new Thread(() -> copy(to, from));
			back.start();
			copy(from, to);
			back.join();
		}
		catch (IOException | InterruptedException e)
		{
		}
	}

	private static void copy(Socket from, Socket to)
	{
		try
		{
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		}
		catch (IOException closed)
		{
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String reply;
		try (InputStream in = exchange.getRequestBody())
		{
			if (!exchange.getRequestURI().getPath().equals("/aceservice.asmx"))
			{
				status = 404;
				reply = fault("Not found: " + exchange.getRequestURI().getPath());
			}
			else
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element body = (Element) factory.newDocumentBuilder().parse(in).getDocumentElement().getElementsByTagNameNS(ENV, "Body").item(0);
				Element method = elements(body).get(0);
				Map<String, String> params = new LinkedHashMap<String, String>();
				for (Element e : elements(method))
				{
					params.put(e.getLocalName(), e.getTextContent());
				}
				String name = method.getLocalName();
				reply = "<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>" + call(name, params) + "</" + name + "Result></" + name + "Response>";
			}
		}
		catch (Exception e)
		{
			status = 500;
			reply = fault(e.getMessage());
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private String call(String method, Map<String, String> p)
	{
		switch (method)
		{
			case "ACE_Subjectid":
				if (find("event", 1, p.get("Eventid")) == null)
				{
					throw new IllegalArgumentException("Event not found");
				}
				StringBuilder subjects = new StringBuilder();
				for (String[] subject : select("subject", 1, p.get("Eventid")))
				{
					subjects.append(row("Table", "subjectid", subject[2]));
				}
				return "<NewDataSet>" + subjects + "</NewDataSet>";
			case "Subjectbind":
				return subjectbind(p.get("testid"), p.get("eventid"), p.get("subjectid"));
			case "SaveAnswer":
				answers.computeIfAbsent(p.get("testid"), k -> new ConcurrentHashMap<String, String>()).put(p.get("qid"), p.get("answer"));
				return "Success";
			case "CorrectAnswer":
				String[] question = find("question", 2, p.get("qid"));
				if (question == null)
				{
					throw new IllegalArgumentException("Question not found");
				}
				return escape(question[5 + Integer.parseInt(question[4])]);
			case "completion":
				String[] event = find("event", 1, p.get("eventid"));
				return "<NewDataSet><Table>" + row("Row", "Eventname", event == null ? "" : event[2]) + "</Table></NewDataSet>";
			case "AceSupportforminsert":
				supportRequests.add(p);
				System.out.println("Support request: " + p);
				return "Success";
			default:
				throw new IllegalArgumentException("Unknown method: " + method);
		}
	}

	private String subjectbind(String testid, String eventid, String subjectid)
	{
		String[] event = find("event", 1, eventid), test = find("test", 1, testid), subject = find("subject", 2, subjectid);
		List<String[]> questions = select("question", 1, subjectid);
		if (event == null || test == null || subject == null || !test[2].equals(eventid) || !subject[1].equals(eventid) || questions.isEmpty())
		{
			return "<NewDataSet><Table>" + row("Row", "Eventname", "") + "</Table><Table1>" + row("Row", "subjectid", subjectid) + "</Table1><Table2>" + row("Row", "qid", "") + "</Table2></NewDataSet>";
		}
		Map<String, String> saved = answers.getOrDefault(testid, new LinkedHashMap<String, String>());
		int index = 0;
		while (index < questions.size() - 1 && saved.containsKey(questions.get(index)[2]))
		{
			index++;
		}
		String[] q = questions.get(index);
		String[] duration = test[3].split(":");
		long elapsed = (System.currentTimeMillis() - started.computeIfAbsent(testid, k -> System.currentTimeMillis())) / 1000;
		long left = Math.max(0, Long.parseLong(duration[0]) * 3600 + Long.parseLong(duration[1]) * 60 + Long.parseLong(duration[2]) - elapsed);
		String remaining = String.format("%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
		return "<NewDataSet><Table>"
				+ row("Row", "Eventname", event[2], "Examtime", test[3], "cursubname", subject[3], "testtotremaining", remaining, "qcompleted", String.valueOf(index + 1),
						"qcount", String.valueOf(questions.size()))
				+ "</Table><Table1>" + row("Row", "subjectid", subjectid)
				+ "</Table1><Table2>" + row("Row", "questiontitle", q[5], "answer", String.join("~:~", Arrays.copyOfRange(q, 6, q.length)), "questype", "1", "qid", q[2])
				+ row("Row", "wrongscore", q[3]) + "</Table2></NewDataSet>";
	}

	private List<String[]> select(String kind, int field, String value)
	{
		List<String[]> found = new ArrayList<String[]>();
		for (String[] record : records.getOrDefault(kind, new ArrayList<String[]>()))
		{
			if (record[field].equals(value))
			{
				found.add(record);
			}
		}
		return found;
	}

	private String[] find(String kind, int field, String value)
	{
		List<String[]> found = select(kind, field, value);
		return found.isEmpty() ? null : found.get(0);
	}

	private static String row(String tag, String... namesAndValues)
	{
		StringBuilder xml = new StringBuilder("<" + tag + ">");
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			xml.append('<').append(namesAndValues[i]).append('>').append(escape(namesAndValues[i + 1])).append("</").append(namesAndValues[i]).append('>');
		}
		return xml.append("</").append(tag).append('>').toString();
	}

	private static String fault(String message)
	{
		return "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(message)) + "</faultstring></soap:Fault>";
	}

	private static List<Element> elements(Node parent)
	{
		List<Element> found = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				found.add((Element) node);
			}
		}
		return found;
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
