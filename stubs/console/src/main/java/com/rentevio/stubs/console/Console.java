// Stand-in teacher's console (the real console, a server that commands the student devices, is not
// available): a plain program that speaks the app's own message format.
package com.rentevio.stubs.console;

import com.rentevio.ik.msg.MsgLiveAudioClose;
import com.rentevio.ik.msg.MsgLiveAudioData;
import com.rentevio.ik.msg.MsgLiveAudioOpen;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.common.utils.IOUtil;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.msg.MsgCredit;
import com.rentevio.smartclass.msg.MsgEcomTestStart;
import com.rentevio.smartclass.msg.MsgEcomTestStop;
import com.rentevio.smartclass.msg.MsgHDDemon;
import com.rentevio.smartclass.msg.MsgHDDesktopLive;
import com.rentevio.smartclass.msg.MsgHDDrawing;
import com.rentevio.smartclass.msg.MsgHDFiles;
import com.rentevio.smartclass.msg.MsgHDLock;
import com.rentevio.smartclass.msg.MsgHDMiracast;
import com.rentevio.smartclass.msg.MsgHDQAClose;
import com.rentevio.smartclass.msg.MsgHDQAStart;
import com.rentevio.smartclass.msg.MsgHDQAStop;
import com.rentevio.smartclass.msg.MsgHDQAUpdate;
import com.rentevio.smartclass.msg.MsgHDRaceAnswer;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDScreenshot;
import com.rentevio.smartclass.msg.MsgHDServerInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgOpenUrl;
import com.rentevio.smartclass.msg.MsgReview;
import com.rentevio.smartclass.msg.MsgShutdown;
import com.rentevio.smartclass.msg.MsgUpdateServerInfo;
import com.rentevio.smartclass.msg.MsgVote;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The stand-in teacher's console. It announces itself ({@link MsgHDServerInfo}) by UDP to
 * 127.0.0.1 on the query port every 2 s, accepts students on the server port (a student sends
 * {@link MsgHDRegisterInfo}, the console answers {@link MsgHDSessionInfo}), sends them the
 * message of each typed command ({@link #command(String)}, {@code help} lists them), prints what
 * they send and saves the byte[] payloads (screenshots, annotated pictures, answer pictures,
 * photos) as files. It also serves files over HTTP from a folder, the screen broadcast stream
 * ({@link MsgLiveOpen} then {@link MsgLiveData} frames, with {@link MsgLiveAudioData} between
 * {@link MsgLiveAudioOpen} and {@link MsgLiveAudioClose} for each pass through the frames) on the
 * stream port, and holds the connections of the demonstration controller on the controller port.
 * <p>
 * From a test: {@code new Console(queryPort, serverPort, root)}, the setters, {@link #start()},
 * {@link #awaitMessage(Class, long)}, {@link #send(Msg)} or {@link #command(String)},
 * {@link #stop()}. Port 0 picks a free port; the getters give the bound ports after start.
 */
public final class Console {
    /** the class id that matches every class */
    public static final String PUBLIC_CLASS_ID = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    public static final int QUERY_PORT = 39127;
    public static final int SERVER_PORT = 39128;
    /** the port the demonstration controller connects to (YKController.getEcServerPort) */
    public static final int CONTROLLER_PORT = 39129;
    public static final int STREAM_PORT = 39130;
    public static final int HTTP_PORT = 39131;
    private static final long ANNOUNCE_INTERVAL = 2000;
    /** received messages kept for awaitMessage */
    private static final int INBOX_SIZE = 100;
    private static final int BIT_RATE = 2000000;
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_CHANNELS = 2;
    /** AUDIO_SAMPLE_RATE in the ADTS sampling-frequency table */
    private static final int AUDIO_RATE_INDEX = 4;

    private static final String[] HELP = {
            "help                              this list",
            "status                            students, ports, class",
            "class NAME | teacher NAME         rename the class / the teacher (MsgUpdateServerInfo)",
            "classid ID                        class id announced and given to new sessions",
            "credit CREDIT [LEVEL]             MsgCredit",
            "open URL [TITLE]                  MsgOpenUrl",
            "shutdown                          MsgShutdown",
            "lock | unlock                     MsgHDLock",
            "race prepare [ID] | race start | race close      MsgHDRaceAnswer action 0, 1, 4",
            "race result UID NAME [ICON]       MsgHDRaceAnswer action 3",
            "race score UID SCORE TOTAL        MsgHDRaceAnswer action 5",
            "vote open UID:NAME[:ICON] ...     MsgVote action 1 with the candidates",
            "vote close                        MsgVote action 0",
            "webtest start URL [DATA]          MsgEcomTestStart (DATA default $ID; the app replaces $ID, $NAME)",
            "webtest stop                      MsgEcomTestStop",
            "review praise|criticism TEXT      MsgReview category 0 / 1",
            "demon start [HOST...] | demon stop               MsgHDDemon with the controller port",
            "quiz start TYPE [CHOICES [QUESTIONS [MAX]]] [IMAGE]  MsgHDQAStart; TYPE single, multiple,",
            "                                  yesno, blank, photo, vote or 0-5",
            "quiz update URL | quiz stop | quiz close         MsgHDQAUpdate, MsgHDQAStop, MsgHDQAClose",
            "live start [HOST...] | live stop  MsgHDDesktopLive with the stream port",
            "live drop                         close the stream connections (the viewers reconnect)",
            "miracast start [NAME] | miracast stop            MsgHDMiracast, frames on the student connection",
            "draw IMAGE | draw camera | draw close            MsgHDDrawing open / open the camera / close",
            "screenshot                        MsgHDScreenshot request",
            "files [-d FOLDER] URL...          MsgHDFiles",
            "quit                              stop the console",
            "IMAGE: the path of a local file (its bytes are sent), else a URL. URL: absolute, or a path",
            "on this console's web server (/pics/a.jpg for ROOT/pics/a.jpg).",
    };

    private final int queryPort;
    private final File root;
    private int serverPort;
    private int httpPort = HTTP_PORT;
    private int streamPort = STREAM_PORT;
    private int controllerPort = CONTROLLER_PORT;
    private String host = "127.0.0.1";
    private File saveDir = new File(System.getProperty("user.dir"));
    private File videoFile;
    private int width = 1280;
    private int height = 720;
    private int frameRate = 25;
    private volatile String classId = PUBLIC_CLASS_ID;
    private volatile String className = "Class 1";
    private volatile String teacherName = "Teacher";
    private PrintStream out = System.out;

    private final long sessionId = System.currentTimeMillis();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final Set<Socket> viewers = ConcurrentHashMap.newKeySet();
    private final LinkedList<Msg> inbox = new LinkedList<>();
    private final AtomicInteger saved = new AtomicInteger();
    private volatile boolean running;
    private Video video;
    private HttpServer http;
    private ExecutorService httpExecutor;
    private volatile Thread miracast;
    private long raceId;
    private long quizId;

    /**
     * @param queryPort  UDP port the announcements go to (the app's query port)
     * @param serverPort TCP port students connect to
     * @param root       folder served over HTTP
     */
    public Console(int queryPort, int serverPort, File root) {
        this.queryPort = queryPort;
        this.serverPort = serverPort;
        this.root = root;
    }

    // ------------------------------------------------------------------
    // Settings (before start) and state
    // ------------------------------------------------------------------

    /** Address the servers bind to and the messages name (default 127.0.0.1). */
    public void setHost(String host) {
        this.host = host;
    }

    public void setHttpPort(int port) {
        httpPort = port;
    }

    public void setStreamPort(int port) {
        streamPort = port;
    }

    public void setControllerPort(int port) {
        controllerPort = port;
    }

    /** Folder the received payloads are saved in (default: the working folder). */
    public void setSaveDir(File dir) {
        saveDir = dir;
    }

    /**
     * @param file Annex B H.264 stream, or null for generated placeholder frames
     */
    public void setVideo(File file, int width, int height, int frameRate) {
        videoFile = file;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public void setClassId(String id) {
        classId = id;
    }

    public void setClassName(String name) {
        className = name;
    }

    public void setTeacherName(String name) {
        teacherName = name;
    }

    /** Where the console prints (default System.out). */
    public void setOut(PrintStream out) {
        this.out = out;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    public boolean isRunning() {
        return running;
    }

    /** @return true while at least one student is registered */
    public boolean isConnected() {
        return !clients.isEmpty();
    }

    // ------------------------------------------------------------------
    // Start and stop
    // ------------------------------------------------------------------

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        video = new Video(videoFile);
        running = true;
        try {
            ServerSocket server = listen(serverPort);
            serverPort = server.getLocalPort();
            acceptLoop(server, this::serveStudent);
            ServerSocket stream = listen(streamPort);
            streamPort = stream.getLocalPort();
            acceptLoop(stream, this::serveStream);
            ServerSocket controller = listen(controllerPort);
            controllerPort = controller.getLocalPort();
            acceptLoop(controller, this::serveController);

            http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
            http.createContext("/", this::serveHttp);
            httpExecutor = Executors.newCachedThreadPool(r -> daemon(r, "console-http"));
            http.setExecutor(httpExecutor);
            http.start();
            httpPort = http.getAddress().getPort();

            DatagramSocket udp = new DatagramSocket();
            open.add(udp);
            daemon(() -> announce(udp), "console-announce").start();
        } catch (IOException e) {
            stop();
            throw e;
        }
        log("console on " + host + ": students " + serverPort + ", http " + httpPort + " (" + root.getAbsolutePath()
                + "), stream " + streamPort + " (" + video.frames.size() + " frames" + (videoFile != null ? " of " + videoFile : ", generated")
                + "), controller " + controllerPort + "; announcing to 127.0.0.1:" + queryPort);
        log("class " + classId + " \"" + className + "\", teacher \"" + teacherName + "\"; saving to " + saveDir.getAbsolutePath());
    }

    public synchronized void stop() {
        running = false;
        miracast = null;
        if (http != null) {
            http.stop(0);
            httpExecutor.shutdownNow();
            http = null;
        }
        for (Closeable c : open) {
            IOUtil.close(c);
        }
        open.clear();
        clients.clear();
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        open.add(s);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(host, port));
        return s;
    }

    private void acceptLoop(ServerSocket server, Consumer<Socket> handler) {
        daemon(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    daemon(() -> {
                        try {
                            handler.accept(s);
                        } finally {
                            IOUtil.close(s);
                            open.remove(s);
                        }
                    }, "console-" + server.getLocalPort()).start();
                } catch (IOException e) {
                    if (running) {
                        log("! accept on " + server.getLocalPort() + ": " + e);
                    }
                }
            }
        }, "console-accept-" + server.getLocalPort()).start();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void announce(DatagramSocket udp) {
        try {
            InetAddress target = InetAddress.getByName("127.0.0.1");
            while (running) {
                MsgHDServerInfo info = new MsgHDServerInfo();
                info.classId = classId;
                info.className = className;
                info.teacherName = teacherName;
                byte[] b = info.toBytes();
                udp.send(new DatagramPacket(b, b.length, target, queryPort));
                Thread.sleep(ANNOUNCE_INTERVAL);
            }
        } catch (IOException e) {
            if (running) {
                log("! announce: " + e);
            }
        } catch (InterruptedException ignored) {
        }
    }

    // ------------------------------------------------------------------
    // Students
    // ------------------------------------------------------------------

    private static final class Client {
        final Socket socket;
        final OutputStream out;
        final String id;

        Client(Socket socket, String id) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
            this.id = id;
        }

        synchronized void send(Msg msg) throws IOException {
            Msg.writeFrame(out, msg);
            out.flush();
        }
    }

    private void serveStudent(Socket s) {
        String addr = s.getInetAddress().getHostAddress() + ":" + s.getPort();
        Client client = null;
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            Msg first;
            try {
                first = Msg.readFrame(in);
            } catch (EOFException e) {
                // A reachability probe: connected and closed.
                return;
            }
            log("<- " + first);
            if (!(first instanceof MsgHDRegisterInfo)) {
                log("! " + addr + " did not register; closed");
                return;
            }
            client = new Client(s, ((MsgHDRegisterInfo) first).uniqueId);
            MsgHDSessionInfo session = new MsgHDSessionInfo();
            session.classId = classId;
            session.className = className;
            session.teacherName = teacherName;
            session.sessionId = sessionId;
            session.httpPort = httpPort;
            // The session info must be the first message the student gets: it joins the
            // student list only afterwards.
            client.send(session);
            log("-> " + session);
            clients.add(client);
            log("student " + client.id + " joined from " + addr);
            received(first);
            while (running) {
                Msg msg = Msg.readFrame(in);
                if (msg != null) {
                    log("<- " + msg);
                    received(msg);
                } else {
                    log("<- (a frame of an unknown type)");
                }
            }
        } catch (IOException e) {
            if (client != null && running && !(e instanceof EOFException)) {
                log("! student " + client.id + ": " + e);
            }
        } finally {
            if (client != null && clients.remove(client)) {
                log("student " + client.id + " left");
            }
        }
    }

    /**
     * Saves the message's byte[] fields and queues it for awaitMessage.
     */
    private void received(Msg msg) {
        for (Field f : msg.getClass().getFields()) {
            if (f.getType() != byte[].class || Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                byte[] b = (byte[]) f.get(msg);
                if (b != null && b.length > 0) {
                    File file = save(msg.getClass().getSimpleName() + "-" + f.getName(), extension(b), b);
                    log("   saved " + file.getAbsolutePath());
                }
            } catch (IllegalAccessException | IOException e) {
                log("! saving " + f.getName() + ": " + e);
            }
        }
        synchronized (inbox) {
            inbox.add(msg);
            if (inbox.size() > INBOX_SIZE) {
                inbox.removeFirst();
            }
            inbox.notifyAll();
        }
    }

    private File save(String prefix, String suffix, byte[] data) throws IOException {
        File file = new File(saveDir, prefix + "-" + System.currentTimeMillis() + "-" + saved.incrementAndGet() + suffix);
        try (OutputStream o = new FileOutputStream(file)) {
            o.write(data);
        }
        return file;
    }

    private static String extension(byte[] b) {
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return ".jpg";
        } else if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return ".png";
        }
        return ".bin";
    }

    /**
     * Takes the oldest received message of the type (the registration included), waiting for
     * one to arrive.
     *
     * @return the message, or null after the timeout
     */
    public <T extends Msg> T awaitMessage(Class<T> type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (inbox) {
            while (true) {
                for (Iterator<Msg> it = inbox.iterator(); it.hasNext(); ) {
                    Msg m = it.next();
                    if (type.isInstance(m)) {
                        it.remove();
                        return type.cast(m);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                inbox.wait(left);
            }
        }
    }

    /**
     * Sends the message to every registered student and prints it.
     *
     * @return false if no student got it
     */
    public boolean send(Msg msg) {
        return send(msg, true);
    }

    private boolean send(Msg msg, boolean print) {
        boolean sent = false;
        for (Client c : clients) {
            try {
                c.send(msg);
                sent = true;
            } catch (IOException e) {
                log("! student " + c.id + ": " + e);
                IOUtil.close(c.socket);
            }
        }
        if (print) {
            log(sent ? "-> " + msg : "! no student connected; not sent: " + msg);
        }
        return sent;
    }

    // ------------------------------------------------------------------
    // Stream, controller, HTTP
    // ------------------------------------------------------------------

    private void serveStream(Socket s) {
        String addr = s.getInetAddress().getHostAddress() + ":" + s.getPort();
        try {
            s.setTcpNoDelay(true);
            OutputStream o = new BufferedOutputStream(s.getOutputStream());
            MsgLiveOpen header = new MsgLiveOpen();
            header.width = width;
            header.height = height;
            header.frameRate = frameRate;
            header.bitrate = BIT_RATE;
            Msg.writeFrame(o, header);
            o.flush();
            log("stream: " + addr + " watching");
            viewers.add(s);
            MsgLiveAudioOpen audio = new MsgLiveAudioOpen();
            audio.sampleRate = AUDIO_SAMPLE_RATE;
            audio.channels = AUDIO_CHANNELS;
            for (int i = 0; running; i = (i + 1) % video.frames.size()) {
                if (i == 0) {
                    Msg.writeFrame(o, audio);
                }
                Msg.writeFrame(o, frame(video.frames.get(i)));
                Msg.writeFrame(o, audioFrame(i));
                if (i == video.frames.size() - 1) {
                    Msg.writeFrame(o, new MsgLiveAudioClose());
                }
                o.flush();
                Thread.sleep(1000 / Math.max(1, frameRate));
            }
        } catch (IOException | InterruptedException e) {
            // The viewer left.
        } finally {
            viewers.remove(s);
        }
        log("stream: " + addr + " left");
    }

    private static MsgLiveData frame(Video.Frame f) {
        MsgLiveData data = new MsgLiveData();
        data.data = f.data;
        data.dataLength = f.data.length;
        data.keyFrame = f.keyFrame;
        return data;
    }

    /**
     * A placeholder AAC frame: a 7-byte ADTS header (AAC LC, no CRC) and a few generated bytes;
     * not decodable sound.
     */
    private static MsgLiveAudioData audioFrame(int n) {
        byte[] b = new byte[7 + 16];
        int length = b.length;
        b[0] = (byte) 0xff;
        b[1] = (byte) 0xf1;
        b[2] = (byte) ((1 << 6) | (AUDIO_RATE_INDEX << 2) | (AUDIO_CHANNELS >> 2));
        b[3] = (byte) (((AUDIO_CHANNELS & 3) << 6) | (length >> 11));
        b[4] = (byte) (length >> 3);
        b[5] = (byte) (((length & 7) << 5) | 0x1f);
        b[6] = (byte) 0xfc;
        for (int i = 7; i < b.length; i++) {
            b[i] = (byte) (n + i);
        }
        MsgLiveAudioData data = new MsgLiveAudioData();
        data.data = b;
        return data;
    }

    private void serveController(Socket s) {
        String addr = s.getInetAddress().getHostAddress() + ":" + s.getPort();
        log("controller: " + addr + " connected");
        // The controller stand-in exchanges no messages: the connection is held until it ends.
        try (InputStream in = s.getInputStream()) {
            byte[] buf = new byte[1024];
            while (in.read(buf) != -1) {
                // discard
            }
        } catch (IOException ignored) {
        }
        log("controller: " + addr + " left");
    }

    private void serveHttp(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            File rootDir = root.getCanonicalFile();
            File file = new File(rootDir, path).getCanonicalFile();
            if (!file.toPath().startsWith(rootDir.toPath())) {
                log("http: " + method + " " + path + " 403");
                reply(ex, 403, "forbidden\n");
            } else if (!file.isFile()) {
                log("http: " + method + " " + path + " 404");
                reply(ex, 404, "not found\n");
            } else {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                log("http: " + method + " " + path + " 200");
                ex.sendResponseHeaders(200, file.length());
                try (OutputStream o = ex.getResponseBody()) {
                    Files.copy(file.toPath(), o);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    // ------------------------------------------------------------------
    // Commands
    // ------------------------------------------------------------------

    /**
     * Runs one typed command (see {@code help}).
     *
     * @return true if it was understood and its message (if any) was sent
     */
    public synchronized boolean command(String line) {
        String[] t = line.trim().split("\\s+");
        String cmd = t[0];
        String sub = t.length > 1 ? t[1] : "";
        try {
            switch (cmd) {
                case "":
                    return true;
                case "help":
                    for (String h : HELP) {
                        log(h);
                    }
                    return true;
                case "status":
                    log("class " + classId + " \"" + className + "\", teacher \"" + teacherName + "\", session " + sessionId);
                    log("ports: students " + serverPort + ", http " + httpPort + ", stream " + streamPort
                            + ", controller " + controllerPort + ", query " + queryPort);
                    for (Client c : clients) {
                        log("student " + c.id + " at " + c.socket.getRemoteSocketAddress());
                    }
                    return true;
                case "quit":
                case "exit":
                    stop();
                    return true;
                case "class":
                case "teacher": {
                    String name = rest(line, 1);
                    if (name.isEmpty()) {
                        return usage(cmd + " NAME");
                    }
                    MsgUpdateServerInfo update = new MsgUpdateServerInfo();
                    if (cmd.equals("class")) {
                        className = update.className = name;
                    } else {
                        teacherName = update.teacherName = name;
                    }
                    return send(update);
                }
                case "classid":
                    if (t.length < 2) {
                        return usage("classid ID");
                    }
                    classId = t[1];
                    log("class id " + classId + " (announcements and new sessions)");
                    return true;
                case "credit": {
                    if (t.length < 2) {
                        return usage("credit CREDIT [LEVEL]");
                    }
                    MsgCredit m = new MsgCredit();
                    m.credit = Integer.parseInt(t[1]);
                    m.level = t.length > 2 ? Integer.parseInt(t[2]) : 0;
                    return send(m);
                }
                case "open": {
                    if (t.length < 2) {
                        return usage("open URL [TITLE]");
                    }
                    MsgOpenUrl m = new MsgOpenUrl();
                    m.url = t[1];
                    m.title = rest(line, 2);
                    return send(m);
                }
                case "shutdown":
                    return send(new MsgShutdown());
                case "lock":
                case "unlock": {
                    MsgHDLock m = new MsgHDLock();
                    m.lock = cmd.equals("lock");
                    return send(m);
                }
                case "race":
                    return race(t);
                case "vote":
                    return vote(t);
                case "webtest":
                    if (sub.equals("start") && t.length > 2) {
                        MsgEcomTestStart m = new MsgEcomTestStart();
                        m.url = t[2];
                        m.sendData = t.length > 3 ? rest(line, 3) : "$ID";
                        return send(m);
                    } else if (sub.equals("stop")) {
                        return send(new MsgEcomTestStop());
                    }
                    return usage("webtest start URL [DATA] | webtest stop");
                case "review": {
                    String text = rest(line, 2);
                    if (!(sub.equals("praise") || sub.equals("criticism")) || text.isEmpty()) {
                        return usage("review praise|criticism TEXT");
                    }
                    MsgReview m = new MsgReview();
                    m.category = sub.equals("praise") ? 0 : 1;
                    m.optionTag = text;
                    return send(m);
                }
                case "demon":
                    if (sub.equals("start") || sub.equals("stop")) {
                        MsgHDDemon m = new MsgHDDemon();
                        m.action = sub.equals("start") ? 1 : 0;
                        m.port = controllerPort;
                        setHosts(t, m);
                        return send(m);
                    }
                    return usage("demon start [HOST...] | demon stop");
                case "quiz":
                    return quiz(t);
                case "live":
                    if (sub.equals("drop")) {
                        int n = 0;
                        for (Socket s : viewers) {
                            IOUtil.close(s);
                            n++;
                        }
                        log("stream: " + n + " viewer(s) dropped");
                        return true;
                    }
                    if (sub.equals("start") || sub.equals("stop")) {
                        MsgHDDesktopLive m = new MsgHDDesktopLive();
                        m.action = sub.equals("start") ? 1 : 0;
                        m.port = streamPort;
                        setHosts(t, m);
                        return send(m);
                    }
                    return usage("live start [HOST...] | live stop | live drop");
                case "miracast":
                    return miracast(t, line);
                case "draw": {
                    MsgHDDrawing m = new MsgHDDrawing();
                    if (sub.equals("close")) {
                        m.action = MsgHDDrawing.ACTION_CLOSE;
                    } else if (sub.equals("camera")) {
                        m.action = MsgHDDrawing.ACTION_OPEN;
                        m.capture = true;
                    } else if (!sub.isEmpty()) {
                        m.action = MsgHDDrawing.ACTION_OPEN;
                        File f = localFile(sub);
                        if (f != null) {
                            m.data = Files.readAllBytes(f.toPath());
                        } else {
                            m.imageUrl = sub;
                        }
                    } else {
                        return usage("draw IMAGE | draw camera | draw close");
                    }
                    return send(m);
                }
                case "screenshot": {
                    MsgHDScreenshot m = new MsgHDScreenshot();
                    m.action = MsgHDScreenshot.ACTION_REQUEST;
                    return send(m);
                }
                case "files": {
                    MsgHDFiles m = new MsgHDFiles();
                    List<String> urls = new ArrayList<>();
                    for (int i = 1; i < t.length; i++) {
                        if (t[i].equals("-d") && i + 1 < t.length) {
                            m.folder = t[++i];
                        } else {
                            urls.add(t[i]);
                        }
                    }
                    if (urls.isEmpty()) {
                        return usage("files [-d FOLDER] URL...");
                    }
                    m.urls = urls.toArray(new String[0]);
                    return send(m);
                }
                default:
                    log("unknown command " + cmd + "; type help");
                    return false;
            }
        } catch (NumberFormatException | IOException e) {
            log("! " + line + ": " + e);
            return false;
        }
    }

    private boolean race(String[] t) {
        MsgHDRaceAnswer m = new MsgHDRaceAnswer();
        String sub = t.length > 1 ? t[1] : "";
        if (sub.equals("prepare")) {
            raceId = t.length > 2 ? Long.parseLong(t[2]) : System.currentTimeMillis();
            m.action = 0;
        } else if (sub.equals("start")) {
            m.action = 1;
        } else if (sub.equals("close")) {
            m.action = 4;
        } else if (sub.equals("result") && t.length > 3) {
            m.action = 3;
            m.uniqueId = t[2];
            m.name = t[3];
            m.icon = t.length > 4 ? t[4] : null;
        } else if (sub.equals("score") && t.length > 4) {
            m.action = 5;
            m.uniqueId = t[2];
            m.counter = Integer.parseInt(t[3]);
            m.total = Integer.parseInt(t[4]);
        } else {
            return usage("race prepare [ID] | start | result UID NAME [ICON] | score UID SCORE TOTAL | close");
        }
        if (raceId == 0) {
            raceId = System.currentTimeMillis();
        }
        m.id = raceId;
        return send(m);
    }

    private boolean vote(String[] t) {
        MsgVote m = new MsgVote();
        String sub = t.length > 1 ? t[1] : "";
        if (sub.equals("open") && t.length > 2) {
            m.action = 1;
            m.candidates = new MsgVote.Candidate[t.length - 2];
            for (int i = 2; i < t.length; i++) {
                String[] p = t[i].split(":", 3);
                MsgVote.Candidate c = new MsgVote.Candidate();
                c.uniqueId = p[0];
                c.name = p.length > 1 ? p[1] : p[0];
                c.icon = p.length > 2 ? p[2] : null;
                m.candidates[i - 2] = c;
            }
        } else if (sub.equals("close")) {
            m.action = 0;
        } else {
            return usage("vote open UID:NAME[:ICON] ... | vote close");
        }
        return send(m);
    }

    private boolean quiz(String[] t) throws IOException {
        String sub = t.length > 1 ? t[1] : "";
        if (sub.equals("start") && t.length > 2) {
            MsgHDQAStart m = new MsgHDQAStart();
            m.type = quizType(t[2]);
            if (m.type < 0) {
                return usage("quiz start TYPE: single, multiple, yesno, blank, photo, vote or 0-5");
            }
            int[] counts = {4, 1, 1};
            int n = 0;
            String image = null;
            for (int i = 3; i < t.length; i++) {
                if (t[i].matches("\\d+") && n < counts.length && image == null) {
                    counts[n++] = Integer.parseInt(t[i]);
                } else {
                    image = t[i];
                }
            }
            m.choiceCount = counts[0];
            m.questionCount = counts[1];
            m.maxChoice = counts[2];
            File f = image != null ? localFile(image) : null;
            if (f != null) {
                m.data = Files.readAllBytes(f.toPath());
            } else {
                m.imageUrl = image;
            }
            // The app takes only a positive id as a new question.
            quizId = Math.max(quizId + 1, System.currentTimeMillis());
            m.id = quizId;
            return send(m);
        } else if (sub.equals("update") && t.length > 2) {
            MsgHDQAUpdate m = new MsgHDQAUpdate();
            m.imageUrl = t[2];
            return send(m);
        } else if (sub.equals("stop")) {
            return send(new MsgHDQAStop());
        } else if (sub.equals("close")) {
            return send(new MsgHDQAClose());
        }
        return usage("quiz start TYPE [CHOICES [QUESTIONS [MAX]]] [IMAGE] | update URL | stop | close");
    }

    private static int quizType(String s) {
        String[] names = {"single", "multiple", "yesno", "blank", "photo", "vote"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(s) || String.valueOf(i).equals(s)) {
                return i;
            }
        }
        return -1;
    }

    private boolean miracast(String[] t, String line) {
        String sub = t.length > 1 ? t[1] : "";
        MsgHDMiracast m = new MsgHDMiracast();
        if (sub.equals("start")) {
            m.action = MsgHDMiracast.ACTION_START;
            m.name = t.length > 2 ? rest(line, 2) : teacherName;
            m.width = width;
            m.height = height;
            m.frameRate = frameRate;
            m.bitRate = BIT_RATE;
            List<byte[]> csd = new ArrayList<>();
            if (video.sps != null) {
                csd.add(video.sps);
            }
            if (video.pps != null) {
                csd.add(video.pps);
            }
            m.csd = csd.toArray(new byte[0][]);
            if (!send(m)) {
                return false;
            }
            Thread thread = daemon(this::castFrames, "console-miracast");
            miracast = thread;
            thread.start();
            return true;
        } else if (sub.equals("stop")) {
            miracast = null;
            m.action = MsgHDMiracast.ACTION_STOP;
            return send(m);
        }
        return usage("miracast start [NAME] | miracast stop");
    }

    /**
     * Sends the frames on the student connections until miracast stop.
     */
    private void castFrames() {
        try {
            for (int i = 0; running && miracast == Thread.currentThread(); i = (i + 1) % video.frames.size()) {
                synchronized (this) {
                    // Under the command lock, so that no frame follows the stop message.
                    if (miracast != Thread.currentThread()) {
                        break;
                    }
                    send(frame(video.frames.get(i)), false);
                }
                Thread.sleep(1000 / Math.max(1, frameRate));
            }
        } catch (InterruptedException ignored) {
        }
    }

    private void setHosts(String[] t, MsgHDDemon m) {
        if (t.length > 3) {
            m.hosts = copy(t, 2);
        } else {
            m.host = t.length > 2 ? t[2] : host;
        }
    }

    private void setHosts(String[] t, MsgHDDesktopLive m) {
        if (t.length > 3) {
            m.hosts = copy(t, 2);
        } else {
            m.host = t.length > 2 ? t[2] : host;
        }
    }

    private static String[] copy(String[] t, int from) {
        String[] r = new String[t.length - from];
        System.arraycopy(t, from, r, 0, r.length);
        return r;
    }

    /**
     * @return the local file the argument names, or null if there is none (then it is a URL)
     */
    private static File localFile(String arg) {
        File f = new File(arg);
        return !arg.contains("://") && f.isFile() ? f : null;
    }

    /**
     * The text after the first n words of the line.
     */
    private static String rest(String line, int n) {
        String s = line.trim();
        for (int i = 0; i < n && !s.isEmpty(); i++) {
            int sp = s.indexOf(' ');
            int tab = s.indexOf('\t');
            int end = sp < 0 ? tab : tab < 0 ? sp : Math.min(sp, tab);
            s = end < 0 ? "" : s.substring(end).trim();
        }
        return s;
    }

    private boolean usage(String text) {
        log("usage: " + text);
        return false;
    }

    private void log(String s) {
        PrintStream o = out;
        synchronized (o) {
            o.println(s);
        }
    }

    // ------------------------------------------------------------------
    // Program
    // ------------------------------------------------------------------

    /**
     * Options: --root DIR (served folder, default .), --save DIR (default .), --class-id ID,
     * --class-name NAME, --teacher NAME, --host ADDR, --query-port N, --server-port N,
     * --http-port N, --stream-port N, --controller-port N, --video FILE.h264, --size WxH,
     * --fps N. Then one command per line on stdin.
     */
    public static void main(String[] args) throws Exception {
        int queryPort = QUERY_PORT;
        int serverPort = SERVER_PORT;
        File root = new File(".");
        List<String[]> later = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String opt = args[i];
            if (i + 1 >= args.length || !opt.startsWith("--")) {
                System.err.println("usage: Console [--root DIR] [--save DIR] [--class-id ID] [--class-name NAME]"
                        + " [--teacher NAME] [--host ADDR] [--query-port N] [--server-port N] [--http-port N]"
                        + " [--stream-port N] [--controller-port N] [--video FILE.h264] [--size WxH] [--fps N]");
                System.exit(2);
            }
            String v = args[++i];
            if (opt.equals("--query-port")) {
                queryPort = Integer.parseInt(v);
            } else if (opt.equals("--server-port")) {
                serverPort = Integer.parseInt(v);
            } else if (opt.equals("--root")) {
                root = new File(v);
            } else {
                later.add(new String[]{opt, v});
            }
        }
        Console c = new Console(queryPort, serverPort, root);
        File videoFile = null;
        int w = 1280;
        int h = 720;
        int fps = 25;
        for (String[] o : later) {
            switch (o[0]) {
                case "--save":
                    c.setSaveDir(new File(o[1]));
                    break;
                case "--class-id":
                    c.setClassId(o[1]);
                    break;
                case "--class-name":
                    c.setClassName(o[1]);
                    break;
                case "--teacher":
                    c.setTeacherName(o[1]);
                    break;
                case "--host":
                    c.setHost(o[1]);
                    break;
                case "--http-port":
                    c.setHttpPort(Integer.parseInt(o[1]));
                    break;
                case "--stream-port":
                    c.setStreamPort(Integer.parseInt(o[1]));
                    break;
                case "--controller-port":
                    c.setControllerPort(Integer.parseInt(o[1]));
                    break;
                case "--video":
                    videoFile = new File(o[1]);
                    break;
                case "--size": {
                    String[] p = o[1].split("x");
                    w = Integer.parseInt(p[0]);
                    h = Integer.parseInt(p[1]);
                    break;
                }
                case "--fps":
                    fps = Integer.parseInt(o[1]);
                    break;
                default:
                    System.err.println("unknown option " + o[0]);
                    System.exit(2);
            }
        }
        c.setVideo(videoFile, w, h, fps);
        c.start();
        c.log("type help for the commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (c.isRunning() && (line = in.readLine()) != null) {
            c.command(line);
        }
        if (c.isRunning()) {
            c.log("stdin closed; the console keeps serving until it is killed");
            new CountDownLatch(1).await();
        }
    }
}
