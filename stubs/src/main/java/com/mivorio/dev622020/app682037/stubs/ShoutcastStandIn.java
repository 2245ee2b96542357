/*
 * A stand-in for a Shoutcast v1 server, which can't be had here. It serves on 127.0.0.1 what the
 * app asks of one: GET /7.html answers the status page from this object's own, settable state
 * (listeners, peak, max, bitrate, song title; status always 1), and every other path streams the
 * set audio bytes over and over at about the set bitrate until the client goes (404 when no audio
 * is set). GET /listen.pls answers a playlist naming this server's stream, also as a real v1 server does. Like one, it sends /7.html only to a browser-like User-Agent ("Mozilla")
 * and the stream to any other client. JDK only: com.sun.net.httpserver.
 * Run alone: java ...ShoutcastStandIn [port] [song title]
 */
package com.mivorio.dev622020.app682037.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShoutcastStandIn implements Closeable {

    private final HttpServer server;
    private final ExecutorService executor;

    private int currentListeners;
    private int uniqueListeners;
    private int peakListeners;
    private int maxListeners = 32;
    private int bitrate = 128;
    private String songTitle = "";
    private byte[] audio;

    /** Starts on a free port. */
    public ShoutcastStandIn() throws IOException {
        this(0);
    }

    /** Starts on the given port, waiting up to a minute while another run holds it. */
    public ShoutcastStandIn(int port) throws IOException {
        server = bind(port);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shoutcast-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    private static HttpServer bind(int port) throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                if (port == 0 || tries == 600) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of the stream, as a station's playlist would list it. */
    public String getStreamUri() {
        return "http://127.0.0.1:" + getPort() + "/;stream.mp3";
    }

    public synchronized void setListeners(int current, int unique) {
        currentListeners = current;
        uniqueListeners = unique;
        peakListeners = Math.max(peakListeners, current);
    }

    public synchronized void setPeakListeners(int peak) {
        peakListeners = peak;
    }

    public synchronized void setMaxListeners(int max) {
        maxListeners = max;
    }

    public synchronized void setBitrate(int kbps) {
        bitrate = kbps;
    }

    public synchronized void setSongTitle(String title) {
        songTitle = title;
    }

    /** The bytes the stream repeats, e.g. a few MP3 frames; null for 404. */
    public synchronized void setAudio(byte[] bytes) {
        audio = bytes;
    }

    /** The body of /7.html as the state now stands. */
    public synchronized String statusPage() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + uniqueListeners + "," + bitrate + "," + songTitle + "</body></html>";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            boolean browser = agent != null && agent.contains("Mozilla");
            if ("/7.html".equals(exchange.getRequestURI().getPath()) && browser) {
                byte[] page = statusPage().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                return;
            }
            if ("/listen.pls".equals(exchange.getRequestURI().getPath())) {
                byte[] pls = ("[playlist]\nNumberOfEntries=1\nFile1=" + getStreamUri() + "\nTitle1=" + songTitle
                        + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "audio/x-scpls");
                exchange.sendResponseHeaders(200, pls.length);
                exchange.getResponseBody().write(pls);
                return;
            }
            byte[] chunk;
            int kbps;
            synchronized (this) {
                chunk = audio;
                kbps = bitrate;
            }
            if (chunk == null || chunk.length == 0) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(kbps));
            // The reply starts with an ordinary HTTP/1.1 200 status line, where a Shoutcast v1
            // server starts its stream reply with an ICY 200 OK line.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long chunkMillis = Math.max(1, chunk.length * 8L / Math.max(1, kbps));
            while (!Thread.currentThread().isInterrupted()) {
                out.write(chunk);
                out.flush();
                Thread.sleep(chunkMillis);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or the stand-in is closing
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** One silent MPEG-1 Layer III frame (128 kbps, 44.1 kHz), to repeat as the stream. */
    public static byte[] silentMp3Frame() {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        return frame;
    }

    public static void main(String[] args) throws IOException {
        ShoutcastStandIn standIn = new ShoutcastStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        standIn.setSongTitle(args.length > 1 ? args[1] : "Stand-in - Song");
        standIn.setAudio(silentMp3Frame());
        System.out.println(standIn.getStreamUri());
    }
}
