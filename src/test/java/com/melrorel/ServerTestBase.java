/*
 * Base for integration tests that drive the agent endpoints through MockMvc. The static block runs
 * when the class loads, before Spring reads the servers' ports in the DynamicPropertySource
 * method. The Spring context is shared by the subclasses, so every test starts from an empty
 * database, an empty mailbox and an empty hostname cache.
 */
package com.melrorel;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melrorel.util.staticvar.StaticKeys;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Starts an in-memory MongoDB and a GreenMail SMTP server once, points the application at them and
 * empties both before each test.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ServerTestBase {

    protected static final String TOKEN = "test-token";
    protected static final MongoServer MONGO = new MongoServer(new MemoryBackend());
    protected static final GreenMail MAIL = new GreenMail(ServerSetup.SMTP.dynamicPort());

    static {
        // Port 0 lets the operating system pick a free port, which servers reads back.
        MONGO.bind("127.0.0.1", 0);
        MAIL.start();
    }

    @Autowired
    protected MockMvc mockMvc;
    @Autowired
    protected MongoTemplate mongoTemplate;

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) {
        // Properties added here override application.properties, so the context connects to the
        // in-memory server instead of a real MongoDB.
        registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO.getLocalAddress().getPort() + "/test");
        registry.add("spring.mail.port", () -> MAIL.getSmtp().getPort());
        // Tests send TOKEN as wgToken so that TokenUtils.checkAgentToken accepts them.
        registry.add("agent.token", () -> TOKEN);
    }

    @BeforeEach
    void clean() throws Exception {
        // Dropping the whole database also removes the per-host device_syslog_ collections,
        // log_size_info and message_error.
        mongoTemplate.getDb().drop();
        MAIL.purgeEmailFromAllMailboxes();
        // SYSLOG_IP_MAP is static and outlives each test, so without clearing it, hostnames from
        // one test would appear in the next.
        StaticKeys.SYSLOG_IP_MAP.clear();
    }

    /** Posts a JSON body as the agents do and returns the response body. */
    protected String postJson(String path, String json) throws Exception {
        // The status is not checked: error replies are read as bodies too, and tests compare their
        // text.
        return mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(json))
                .andReturn().getResponse().getContentAsString();
    }
}
