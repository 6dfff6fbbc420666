/*
 * Tests of ServerTestTask and ServerTest, which report a host and port that accepts a TCP
 * connection. The scan helper runs each of them in turn against one address and port and collects
 * their reports in order, so a listening port gives one line from each and a closed port gives
 * none. The last test replaces the ServerTest listener from inside its own callback and checks
 * that only one answer is heard.
 */
package com.rentevio.smartclass.student.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTestTest {

    /** What ServerTestTask and ServerTest report for 127.0.0.1 on the port, once both have ended. */
    private static List<String> scan(int port) throws Exception {
        List<String> found = new ArrayList<>();
        ServerTestTask task = new ServerTestTask("127.0.0.1", port,
                (host, p) -> found.add("task " + host + ":" + p));
        task.start();
        task.join(10000);
        // A task still running after the 10 s wait fails here, so both reports are complete before
        // the list is compared.
        assertFalse(task.isRunning());

        ServerTest test = new ServerTest(new String[]{"127.0.0.1"}, port);
        test.setOnFindServerListener(info -> found.add("test " + info.ip + ":" + info.port));
        test.start();
        test.join(10000);
        return found;
    }

    @Test
    public void serverThatAcceptsIsReported() throws Exception {
        // Port 0 lets the system pick a free port; the socket listens only on loopback.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            assertEquals(List.of("task 127.0.0.1:" + port, "test 127.0.0.1:" + port), scan(port));
        }
    }

    @Test
    public void closedPortStaysSilent() throws Exception {
        int port;
        // The socket closes at the end of this block, which leaves the port with nothing listening
        // on it when scan runs.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
        }
        assertEquals(List.of(), scan(port));
    }

    @Test
    public void aListenerDetachedByTheFirstAnswerHearsNoMore() throws Exception {
        // The socket is bound to all addresses so that more than one of the three listed addresses
        // can answer. The listener detaches itself on the first answer, so the list must hold
        // exactly one entry.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("0.0.0.0"))) {
            List<String> found = new ArrayList<>();
            ServerTest test = new ServerTest(new String[]{"127.0.0.1", "127.0.0.2", "127.0.0.3"}, server.getLocalPort());
            test.setOnFindServerListener(info -> {
                test.setOnFindServerListener(null);
                found.add(info.ip);
            });
            test.start();
            test.join(10000);
            assertEquals(1, found.size());
        }
    }
}
