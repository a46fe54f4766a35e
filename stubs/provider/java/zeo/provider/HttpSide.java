/*
 * Stand-in for the operator's HTTP services: the DNS-over-HTTPS JSON lookup of operator codes, the
 * session log collector, the public-address service and the SMOUT host list, on loopback.
 */
package zeo.provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /resolve?name=code&type=TXT: the operator's SIP address list as the DoH JSON service gives
 * it, or {"Status":3} (no such name) for an unknown code. POST /log: keeps the body in logs.
 * GET /ipinfo: {"ip": the caller's address}. GET /fetchips: the SMOUT hosts, "ip:port".
 */
public class HttpSide
{
    /** The bodies the log collector received, in order. */
    public final List<String> logs = new CopyOnWriteArrayList<>();

    final Provider p;

    HttpServer server;

    public HttpSide(Provider p)
    {
        this.p = p;
    }

    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    void handle(HttpExchange x) throws IOException
    {
        String path = x.getRequestURI().getPath(), body;
        int code = 200;
        switch (path)
        {
            case "/resolve":
                Matcher m = Pattern.compile("(?:^|&)name=([^&]*)").matcher(String.valueOf(x.getRequestURI().getRawQuery()));
                // A known code gets only a data field under Answer, and the type parameter is
                // ignored. A DNS-over-HTTPS JSON service also gives Status 0 on success, plus each
                // answer's name, type and TTL.
                body = m.find() && p.operator(URLDecoder.decode(m.group(1), "UTF-8")) != null ? p.dohJson() : "{\"Status\":3}";
                break;
            case "/log":
                logs.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = "{}";
                break;
            case "/ipinfo":
                body = "{\"ip\":\"" + x.getRemoteAddress().getAddress().getHostAddress() + "\"}";
                break;
            case "/fetchips":
                body = "127.0.0.1:" + p.sipPort("tcp");
                break;
            default:
                code = 404;
                body = "";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody())
        {
            o.write(out);
        }
    }
}
