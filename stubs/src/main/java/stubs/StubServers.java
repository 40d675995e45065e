/*
 * Stand-in, not part of the server: MongoDB and a mail server are not served on this machine, so this
 * launcher binds mongo-java-server's in-memory MongoDB to 127.0.0.1:27017 and starts GreenMail's SMTP
 * (127.0.0.1:3025) and POP3 (127.0.0.1:3110) servers, with a mailbox for the warning recipient of
 * application.properties (login ops@localhost, password ops). Data is lost when it stops (Ctrl+C).
 */
package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class StubServers {

    public static void main(String[] args) throws InterruptedException {
        MongoServer mongoServer = new MongoServer(new MemoryBackend());
        mongoServer.bind("127.0.0.1", 27017);
        GreenMail greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
        greenMail.start();
        greenMail.setUser("ops@localhost", "ops@localhost", "ops");
        System.out.println("MongoDB on 127.0.0.1:27017, SMTP on 127.0.0.1:3025, POP3 on 127.0.0.1:3110; Ctrl+C stops");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            greenMail.stop();
            mongoServer.shutdownNow();
        }));
        Thread.currentThread().join();
    }
}
