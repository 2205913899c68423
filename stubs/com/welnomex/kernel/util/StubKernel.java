/*
 * Stand-in for the kernel, the management server that these machines lack.
 * On one port of 127.0.0.1 it serves the files of a folder over HTTP (the
 * kernel's codebase) and takes JoinManager's join and leave: a new service ID
 * for each join, a refusal for the leave of an ID that it does not hold, and
 * one printed line for each join and leave.
 *
 *   java -cp target/test-classes com.welnomex.kernel.util.StubKernel PORT FOLDER
 */
package com.welnomex.kernel.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubKernel
{
    private HttpServer server_;

    // service ID -> service name, for the services that joined
    private Map<String, String> services_ = new ConcurrentHashMap<> ();

    public StubKernel(int port, File folder) throws IOException
    {
        server_ = HttpServer.create (new InetSocketAddress ("127.0.0.1", port), 0);
        server_.createContext ("/", exchange -> serveFile (exchange, folder));
        server_.createContext ("/join", this::join);
        server_.createContext ("/leave", this::leave);
        server_.start ();
    }

    public int getPort()
    {
        return server_.getAddress ().getPort ();
    }

    public void stop()
    {
        server_.stop (0);
    }

    private void serveFile(HttpExchange exchange, File folder) throws IOException
    {
        File file = new File (folder, exchange.getRequestURI ().getPath ());
        if ( !file.isFile ())
        {
            answer (exchange, 404, "no such file");
            return;
        }
        answer (exchange, 200, Files.readAllBytes (file.toPath ()));
    }

    private void join(HttpExchange exchange) throws IOException
    {
        String name = query (exchange);
        String id = UUID.randomUUID ().toString ();
        services_.put (id, name);
        System.out.println ("join " + id + " " + name);
        answer (exchange, 200, id);
    }

    private void leave(HttpExchange exchange) throws IOException
    {
        String id = query (exchange);
        String name = services_.remove (id);
        if (name == null)
        {
            System.out.println ("leave " + id + " refused: no such service ID");
            answer (exchange, 404, "no such service ID");
            return;
        }
        System.out.println ("leave " + id + " " + name);
        answer (exchange, 200, "");
    }

    private static String query(HttpExchange exchange)
    {
        String raw = exchange.getRequestURI ().getRawQuery ();
        return URLDecoder.decode ((raw == null) ? "" : raw, StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException
    {
        answer (exchange, code, text.getBytes (StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, byte[] bytes) throws IOException
    {
        exchange.sendResponseHeaders (code, (bytes.length == 0) ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody ())
        {
            out.write (bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        StubKernel kernel = new StubKernel (Integer.parseInt (args[0]), new File (args[1]));
        System.out.println ("stand-in kernel on 127.0.0.1:" + kernel.getPort () +
                            " serving " + new File (args[1]).getAbsolutePath ());
    }
}
