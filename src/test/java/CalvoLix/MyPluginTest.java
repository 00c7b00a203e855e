/*
 * Drives the plug-in end to end through the Server class: each test writes
 * ResurrectProtect.properties, loads a new Server from the test class path so that it finds
 * plugin.yml and enables MyPlugin, then feeds it typed lines and checks what was printed. Output
 * is captured by swapping System.out around Server.handle, because the server, players and
 * entities all report by printing. The plug-in's static dateMap of death times is reached by
 * reflection, so a test can move deaths into the past instead of waiting. enable must run before
 * type, dateMap or backdate, because they use the server and plug-in it loads.
 */
package CalvoLix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Each job of the plug-in, loaded and driven by the stand-in server as it loads the jar.
 */
class MyPluginTest
{
    /**
     * A relative path, so the file lands in the working directory and each enable overwrites it.
     */
    private static final Path SETTINGS=Path.of("ResurrectProtect.properties");
    private Server server=null;

    /**
     * The settings are written before load because the plug-in is enabled inside load; a new
     * Server also starts with no players.
     */
    private void enable(String resurrect, String attack) throws Exception
    {
        Files.writeString(SETTINGS, "RESURRECT=" + resurrect + "\nATTACK=" + attack + "\n");
        server=new Server();
        server.load(getClass().getClassLoader());
    }
    /** Types the lines into the server and gives what they printed. */
    private String type(String... lines)
    {
        // The old stream is kept so the finally block can restore it even if a handler throws,
        // leaving later tests printing normally.
        PrintStream out=System.out;
        ByteArrayOutputStream printed=new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            for(String line : lines) server.handle(line);
        }
        finally
        {
            System.setOut(out);
        }
        return printed.toString();
    }
    /** The plug-in's recorded death times. */
    @SuppressWarnings("unchecked")
    private Map<Player, Long> dateMap() throws Exception
    {
        // A getDeclaredField lookup by name fails with NoSuchFieldException if the field is
        // renamed; get(null) works only because the field is static.
        Field field=MyPlugin.class.getDeclaredField("dateMap");
        field.setAccessible(true);
        return (Map<Player, Long>) field.get(null);
    }
    /** Moves every recorded death time the given minutes into the past. */
    private void backdate(long minutes) throws Exception
    {
        // Times are shifted in milliseconds: backdate(4) subtracts 4*60000 = 240000 from each
        // entry.
        dateMap().replaceAll((player, time) -> time - minutes*60000L);
    }

    @Test
    void enableCreatesSettingsAndLogsThem() throws Exception
    {
        enable("5", "false");
        // Deleting the file makes the second load find none, so the assertions check that the
        // plug-in writes defaults of 5 and false.
        Files.delete(SETTINGS);
        List<String> log=new ArrayList<String>();
        Handler handler=new Handler()
        {
            public void publish(LogRecord record) { log.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // The handler is on the "Minecraft" logger only for the load, so log holds just the
        // messages logged while enabling.
        Logger.getLogger("Minecraft").addHandler(handler);
        server=new Server();
        server.load(getClass().getClassLoader());
        Logger.getLogger("Minecraft").removeHandler(handler);
        String settings=Files.readString(SETTINGS);
        assertTrue(settings.contains("RESURRECT=5") && settings.contains("ATTACK=false"), settings);
        assertTrue(log.get(0).contains("'5' minutes"), log.toString());
        assertTrue(log.get(1).contains("can NOT attack creatures"), log.toString());
    }
    @Test
    void settingsRules() throws Exception
    {
        // "7.9" is expected to give 7 whole minutes.
        enable("7.9", "false");
        assertTrue(type("join Alex", "die Alex").contains("for the next 7 minutes"));
        // An unreadable value is expected to keep the 7 from the load before, so these enables
        // must stay in this order.
        enable("many", "false");
        assertTrue(type("join Alex", "die Alex").contains("for the next 7 minutes"));
        // Zero is expected to be raised to a floor of one minute.
        enable("0", "false");
        assertTrue(type("join Alex", "die Alex").contains("for the next 1 minutes"));
    }
    @Test
    void deathStartsProtection() throws Exception
    {
        enable("5", "false");
        // With Alex invulnerable, the server prints its own line and fires no damage event.
        String printed=type("join Alex", "die Alex", "hit zombie Alex");
        assertTrue(printed.contains("Alex invulnerable: true\nAlex glowing: true\n"), printed);
        assertTrue(printed.contains("Rest in peace, Alex.  You are protected from monsters and PKers for the next 5 minutes."), printed);
        assertTrue(printed.contains("Alex is invulnerable and takes no damage"), printed);
    }
    @Test
    void protectTellsMinutesLeft() throws Exception
    {
        enable("5", "false");
        assertTrue(type("join Alex", "join Sam", "die Alex", "Alex /protect").contains("for 5 more minutes"));
        // Sam has joined but not died; Robin never joined, yet the server makes a player for any
        // name typed.
        assertTrue(type("Sam /protect").contains("Sam: <RESURRECT> You are not protected"));
        assertTrue(type("Robin /protect").contains("Robin: <RESURRECT> You are not protected"));
    }
    @Test
    void protectTellsHoursOverSixtyMinutes() throws Exception
    {
        enable("150", "false");
        // 150 minutes is expected to show as 150/60 = 2 hours, rounded down.
        assertTrue(type("join Alex", "die Alex", "Alex /protect").contains("for 2 more hours"));
        // After 90 of the 150 minutes, 60 are left, and exactly 60 is expected in minutes rather
        // than as 1 hour.
        backdate(90);
        assertTrue(type("Alex /protect").contains("for 60 more minutes"));
    }
    @Test
    void protectOffEndsProtection() throws Exception
    {
        enable("5", "false");
        String printed=type("join Alex", "die Alex", "Alex /protect off");
        // Invulnerable and glowing lines print only because the flags change from true, and they
        // must come before the message.
        assertTrue(printed.endsWith("Alex invulnerable: false\nAlex glowing: false\nAlex: <RESURRECT> You are no longer safe from monsters and PKers. \n"), printed);
        assertTrue(type("Alex /protect").contains("not protected"));
    }
    @Test
    void protectOtherArgumentAndConsole() throws Exception
    {
        enable("5", "false");
        assertTrue(type("join Alex", "die Alex", "Alex /protect later").contains("Silly corpse!  That's not a /RESURRECT parameter.  Issue /RESURRECT OFF"));
        assertTrue(type("Alex /protect off", "Alex /protect later").contains("Your protection is over.  Mwa-ha-ha-ha!"));
        // Empty output means the console commands returned true without sending anything, since a
        // false return would print the usage line.
        assertEquals("", type("/protect", "/protect off"));
    }
    @Test
    void protectionExpiresOnFirstMoveAfterTheMinutes() throws Exception
    {
        enable("5", "false");
        type("join Alex", "die Alex");
        // At 4 of 5 minutes a move changes nothing, and a move by a player with no death time
        // prints nothing either.
        backdate(4);
        assertEquals("", type("move Alex", "move Robin"));
        backdate(1);
        // The second move must print nothing, showing that protection ended on the first.
        String printed=type("move Alex", "move Alex");
        assertEquals("Alex invulnerable: false\nAlex glowing: false\nAlex: <RESURRECT> Beware!  Your protection is now over. \n", printed);
    }
    @Test
    void joinAndQuitClearProtection() throws Exception
    {
        enable("5", "false");
        assertTrue(type("join Quinn", "die Quinn", "join Quinn").endsWith("Quinn invulnerable: false\nQuinn glowing: false\n"));
        assertTrue(type("Quinn /protect").contains("not protected"));
        // Quinn dies without a new join, and quit must still clear the flags and drop Quinn from
        // dateMap.
        assertTrue(type("die Quinn", "quit Quinn").endsWith("Quinn invulnerable: false\nQuinn glowing: false\n"));
        assertFalse(dateMap().keySet().stream().anyMatch(player -> player.getName().equals("Quinn")));
    }
    @Test
    void protectedPlayerMayNotAttack() throws Exception
    {
        enable("5", "false");
        String printed=type("join Alex", "join Sam", "die Alex", "hit Alex Sam", "hit Alex zombie");
        assertTrue(printed.contains("You may not attack other players while under protection yourself.  \nThe hit is cancelled"), printed);
        assertTrue(printed.contains("You may not attack other creatures while under protection yourself.  \nThe hit is cancelled"), printed);
        // The middle command prints flag changes, so only the start and end of the output are
        // checked.
        printed=type("hit Sam zombie", "Alex /protect off", "hit Sam Alex");
        assertTrue(printed.startsWith("zombie takes damage") && printed.endsWith("Alex takes damage\n"), printed);
    }
    @Test
    void attackSettingLetsProtectedPlayersHitCreatures() throws Exception
    {
        // The padding and capital letter test that the setting is expected to be trimmed and read
        // without regard to case.
        enable("5", " True ");
        // Hitting a creature is allowed here, while the final hit on Sam must still be cancelled.
        String printed=type("join Alex", "join Sam", "die Alex", "hit Alex zombie", "hit Alex Sam");
        assertTrue(printed.contains("zombie takes damage"), printed);
        assertTrue(printed.endsWith("The hit is cancelled\n"), printed);
    }
}
