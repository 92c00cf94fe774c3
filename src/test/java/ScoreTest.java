/*
 * JUnit tests for sending the best total to a score service and for RpcClient's checks on replies.
 * ScoreServer answers the RPC on the port ADDRESS names; setResults posts other players' scores to
 * it directly, while submitFromMenu drives the phone's own submission. fake serves fixed bytes so
 * RpcClient's rejection messages can be compared exactly. Every server a test starts is stopped
 * after it.
 */
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Submitting the best total to the score server stand-in (the JAD's address) and RpcClient's
 * checks of what comes back.
 */
public class ScoreTest extends PhoneTest {

    private static final String ADDRESS = "http://127.0.0.1:8765/score";

    private HttpServer server;
    private final List<HttpServer> fakes = new ArrayList<HttpServer>();

    @After
    public void stopServers() {
        // server stays null in tests that start none; stop(0) closes without waiting.
        if (server != null) {
            server.stop(0);
        }
        for (HttpServer fake : fakes) {
            fake.stop(0);
        }
    }

    private static Vector setResults(String user, int score) {
        // Sends the user, 1 and the score, and returns the reply Vector, which the real server
        // fills with two elements.
        return (Vector) new RpcClient(ADDRESS, true).call("scoring.setResults", new Object[] {user, new Integer(1), new Integer(score)});
    }

    // From the main menu with a save: Hi-scores, then yes to sending.
    private void submitFromMenu() throws Exception {
        // With a save the cursor starts on Continue, so D L opens Hi-scores; state 36 asks, L says
        // yes, and state 34 shows the list.
        phone.press("D L");
        assertEquals(36, game.screenState);
        phone.press("L");
        phone.waitState(34);
    }

    @Test
    public void submittedScoreShowsInTheListWithTheOthers() throws Exception {
        server = ScoreServer.start(8765);
        phone.newGame();
        phone.press("R");
        phone.waitState(4);
        // As in DayTest's money, 10000 units make one hundredth: 25000000 / 10000 = 2500
        // hundredths, listed as 25.00.
        phone.canvas.saveManager.highScore = 25000000L;
        submitFromMenu();
        assertTrue(list().contains("1 -- 25.00 Player"));

        // Rival's 3000 is already in hundredths, 30.00, so it ranks above Player's 25.00; %
        // separates the list's lines.
        setResults("Rival", 3000);

        // L and R lead back to the menu through state 24 so the list can be fetched again.
        phone.press("L");
        phone.waitState(24);
        phone.press("R");
        phone.waitState(4);
        submitFromMenu();
        String list = list();
        assertTrue(list, list.contains("1 -- 30.00 Rival%2 -- 25.00 Player"));
        assertTrue("the rank before the user", list.contains("%2 Player 0.00"));
    }

    private String list() throws Exception {
        Field text = ScrollingText.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(game.scoresDialog);
    }

    @Test
    public void withoutTheServerAnErrorLeadsBackToTheMenu() throws Exception {
        phone.newGame();
        phone.press("R");
        phone.waitState(4);
        // With nothing listening, sending fails into state 28 and L returns to the menu.
        phone.press("D L L");
        phone.waitState(28);
        phone.press("L");
        phone.waitState(4);
    }

    @Test
    public void rpcClientRejectsBadRepliesAndErrorValues() throws Exception {
        server = ScoreServer.start(8765);
        assertEquals(2, setResults("Player", 7).size());
        expectFailure(new RpcClient(ADDRESS, true), "UNKNOWN METHOD: scoring.other");

        // Each fixed reply goes to RpcClient through a fake server, and the exact message it
        // raises is checked.
        byte[] badHeader = {1, 2, 3, 4, 1, 0, 0, 0, 0, 0, 0, 0, 1, 5};
        expectFailure(new RpcClient(fake(badHeader), true), "INVALID HEADER");
        byte[] badSum = {77, 73, 83, 84, 1, 0, 0, 0, 9, 0, 0, 0, 1, 5};
        expectFailure(new RpcClient(fake(badSum), true), "INVALID CRC: 5 SHOULD BE: 9");
    }

    /**
     * Only the unknown-method case calls a name the server lacks; params are null, and the test
     * passes only if the exception message equals message exactly.
     */
    private static void expectFailure(RpcClient client, String message) {
        try {
            client.call(message.startsWith("UNKNOWN") ? "scoring.other" : "scoring.setResults", null);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
            return;
        }
        fail("no failure: " + message);
    }

    // A server on this machine that answers every request with the given bytes.
    private String fake(final byte[] reply) throws Exception {
        // Port 0 lets the OS choose a free loopback port, read back below to build the client's
        // URL; each fake is kept in fakes so @After stops it.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        fake.start();
        fakes.add(fake);
        return "http://127.0.0.1:" + fake.getAddress().getPort() + "/";
    }
}
