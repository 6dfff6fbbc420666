package com.rentevio.smartclass.student.utils;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTestTest {
    @Test
    public void aListenerThatDetachesItselfHearsOfOneServerOnly() throws Exception {
        try (ServerSocket a = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
             ServerSocket b = new ServerSocket(a.getLocalPort(), 50, InetAddress.getByName("127.0.0.2"))) {
            // Both answer, as YKStudent.connect and a class code's host list use it.
            ServerTest test = new ServerTest(new String[]{"127.0.0.1", "127.0.0.2"}, a.getLocalPort());
            List<String> found = new CopyOnWriteArrayList<>();
            test.setOnFindServerListener(info -> {
                test.forceStop(false);
                test.setOnFindServerListener(null);
                found.add(info.ip);
            });
            test.start();
            test.join(10000);
            assertEquals(1, found.size());
        }
    }
}
