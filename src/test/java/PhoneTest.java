import org.junit.After;
import org.junit.Before;

/**
 * Each test starts the game afresh in the emulator, with an empty record store, and ends it.
 */
public abstract class PhoneTest {

    protected Phone phone;
    protected FontRenderer game;

    @Before
    public void startPhone() throws Exception {
        phone = Phone.start();
        game = phone.game;
    }

    @After
    public void stopPhone() throws Exception {
        phone.stop();
    }
}
