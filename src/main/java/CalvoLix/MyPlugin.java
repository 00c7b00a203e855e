/*
 * Gives each player a spell of invulnerability after dying. A death stamps the time in a shared
 * map keyed by player and sets the player invulnerable and glowing. Each later move compares
 * elapsed whole minutes with the configured length, and lifts both flags once that length is
 * reached. Join and quit clear the flags; join seeds a zero timestamp and quit drops the entry.
 * While protected, a player's hits on other players are always cancelled, and hits on creatures
 * too unless ATTACK allows them. The protect command reports the remaining time or ends protection
 * early.
 */
package CalvoLix;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as plugin and event listener at once, since onEnable registers this same
 * object for events.
 */
public class MyPlugin extends JavaPlugin implements Listener, CommandExecutor {

    // Fields
    private static PluginDescriptionFile pdfFile=null;
    private static Logger logger=null;
    /**
     * Holds the loaded settings; when no file exists it is filled with the current defaults and
     * written out.
     */
    private static Properties props = new Properties();
    /**
     * Protection length in whole minutes: 5 by default, replaced by RESURRECT when that value is
     * numeric, and raised to 1 if lower.
     */
    private static int resurrectMinutes=5;
    /**
     * When true, protected players may still damage creatures; only the text true, ignoring case
     * and surrounding spaces, in ATTACK sets it.
     */
    private boolean attack=false;
    /**
     * Last death time in epoch milliseconds per player, where 0L means no recorded death; entries
     * are added at join and death, removed at quit, and reset to 0L by /protect off.
     */
    private static Map<Player, Long> dateMap = new HashMap<Player, Long>();

    /**
     * Enable the Resurrect Protect plugin.
     */
    public void onEnable()
    {
        // Must be read before the properties load, because the file name and every log prefix come
        // from it.
        pdfFile=this.getDescription();
        getServer().getPluginManager().registerEvents(this, this);
        // Assigned before getProperties, whose error paths log through it.
        logger=Logger.getLogger("Minecraft");
        // A relative name, so the file is resolved against the process working directory.
        String fileName=pdfFile.getName() + ".properties";
        getProperties(fileName);
        logger.info("[" + pdfFile.getName() + "] Dead and respawning players are protected for '" + resurrectMinutes + "' minutes.  ");
        if(attack)
        {
            logger.info("[" + pdfFile.getName() + "] Resurrected players CAN attack creatures while under protection. ");
        }
        else
        {
            logger.info("[" + pdfFile.getName() + "] Resurrected players can NOT attack creatures while under protection. ");
        }
    } // onEnable()
    /**
     * Loads the file into props, then copies RESURRECT and ATTACK into the fields. A missing file
     * is created from the defaults, and other read errors are logged, so in both cases the
     * defaults stay.
     */
    private void getProperties(String fileName)
    {
        InputStream input=null;
        try
        {
            input=new FileInputStream(fileName);
            props.load(input);
        }
        catch(FileNotFoundException ok)
        {
            // create it if it doesn't exist...
            saveProperties(fileName);
        } // catch
        catch(IOException oops)
        {
            logger.severe("[" + pdfFile.getName() + "] Error reading properties file '" + fileName + "'. ");
            oops.printStackTrace(System.err);
        } // catch
        finally
        {
            // input stays null when opening failed, so only a stream that was actually opened gets
            // closed.
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException oops)
                {
                    oops.printStackTrace(System.err);
                }
            } // if
        } // finally

        // The value must parse as a double before conversion, so text such as abc leaves the
        // default in place.
        if (props.getProperty("RESURRECT") != null && this.isNumeric(props.getProperty("RESURRECT")))
        {
            // toInteger truncates toward zero: 2.9 gives 2, while 0.5 or -3 give 0 and -3 and are
            // then raised to 1.
            resurrectMinutes=this.toInteger(props.getProperty("RESURRECT"));
            if(resurrectMinutes<1) resurrectMinutes=1;
        }
        // Any other value leaves attack as it was; nothing here sets it back to false.
        if (props.getProperty("ATTACK") != null && props.getProperty("ATTACK").trim().equalsIgnoreCase("true"))
        {
            attack=true;
        }
    } //getProperties()
    /**
     * Copies resurrectMinutes and attack into props and stores them to fileName, replacing any
     * existing file; only getProperties calls it, when the file could not be opened.
     */
    private void saveProperties(String fileName)
    {
        OutputStream output=null;
        try
        {
            output = new FileOutputStream(fileName);
            props.setProperty("RESURRECT", Long.toString(resurrectMinutes));
            props.setProperty("ATTACK", Boolean.toString(attack));
            // save settings to the configuration properties file
            props.store(output, null);
        }
        catch (IOException oops)
        {
            logger.severe("[" + pdfFile.getName() + "] Error writing properties file '" + fileName + "'. ");
            oops.printStackTrace(System.err);
        }
        finally
        {
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException oops)
                {
                    oops.printStackTrace(System.err);
                }
            } // if
        } // finally
    }
    /**
     * Check a String value for valid numeric contents
     * @param string A String to examine
     * @return True if the String is numeric, false otherwise
     */
    public boolean isNumeric(String string)
    {
        try
        {
            // Accepts anything Double accepts, decimals and exponents like 1e2 included; null is
            // not handled here, so getProperties checks for it first.
            Double.parseDouble(string);
        }
        catch (NumberFormatException oops)
        {
            return false;
        }

        return true;
    } // boolean isNumeric()
    /**
     * A simple String to int conversion
     * @param string
     * @return an int representing the value 'string' contained in valid numeric form.
     */
    private int toInteger(String string)
    {
        Double number=0.0;
        int integer=0;

        try
        {
            // Trims, then drops the fraction through intValue, so " 7.8 " gives 7; values beyond
            // the int range saturate at Integer.MAX_VALUE or MIN_VALUE.
            number = Double.parseDouble(string.trim());
            integer = number.intValue();
        }
        catch(NumberFormatException oops)
        {
            logger.warning("[" + pdfFile.getName() + "] We tried to convert '" + string + "' to a number; it didn't end well.  ");
            logger.warning("[" + pdfFile.getName() + "] " + oops.getMessage());
            oops.printStackTrace(System.err);
            // Unparseable text yields 0.
            integer=0;
        }
        return integer;
    } // toInteger()
    /**
     * Matches on the typed label, not the command name, and returns true for protect even when the
     * sender is not a player, who then gets no reply.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        if (label.equalsIgnoreCase("protect"))
        {
            if (sender instanceof Player)
            {
                Player player = (Player) sender;
                if (args.length > 0)
                {
                    if (args[0].equalsIgnoreCase("off"))
                    {
                        // Writing 0L moves the recorded death to the epoch, so move events also
                        // see the period as over.
                        dateMap.put(player, 0L);
                        player.setInvulnerable(false);
                        player.setGlowing(false);
                        player.sendMessage("<RESURRECT> You are no longer safe from monsters and PKers. ");
                    } // if
                    else
                    {
                        // Any argument other than off, in any case, only prints a hint and changes
                        // nothing.
                        if(player.isInvulnerable())
                        {
                            player.sendMessage("<RESURRECT> Silly corpse!  That's not a /RESURRECT parameter.  Issue /RESURRECT OFF to turn your protection off. ");
                        }
                        else
                        {
                            player.sendMessage("<RESURRECT> Silly corpse!  That's not a /RESURRECT parameter.  Your protection is over.  Mwa-ha-ha-ha! ");
                        } // else
                    } // else
                } // if
                else
                {
                    // With no argument the player gets a report of the time left.
                    info(player);
                } // else
            } // if
            return true;
        } // if
        return false;
    } // onCommand()
    /**
     * Reports the remaining protection in whole minutes, or in whole hours once more than 60
     * minutes remain.
     */
    private void info(Player player)
    {
        Long timeNow=System.currentTimeMillis();
        // A player with no entry (online before the plug-in was enabled) counts as dead at the
        // epoch, as join would record.
        Long timeSinceRespawned=timeNow-dateMap.getOrDefault(player, 0L);
        Long minutesSinceRespawned=Math.abs(timeSinceRespawned/1000L/60L);
        
        // At exactly resurrectMinutes this reports no protection, as the next move lifts it.
        if(player.isInvulnerable() && (minutesSinceRespawned<resurrectMinutes))
        { // still in 'resurrection protect' time period:  +
            // Example: with 120 minutes configured and 30 elapsed, 90 remain; that is over 60, so
            // the message shows 1 hour because integer division drops the rest.
            Long remainingSafeMinutes = resurrectMinutes-minutesSinceRespawned;
            if(remainingSafeMinutes>60)
            { // valuable in hours:
                Long remainingSafeHours=Math.abs(remainingSafeMinutes/60L);
                player.sendMessage("<RESURRECT> You are protected from monsters and PKers for " + remainingSafeHours + " more hours.  You can turn this protection off at any time by issuing /PROTECT OFF . ");
            } // if
            else
            { // valuable in minutes:
                player.sendMessage("<RESURRECT> You are protected from monsters and PKers for " + remainingSafeMinutes + " more minutes.  You can turn this protection off at any time by issuing /PROTECT OFF . ");
            } // else
        } // if
        else
        { // no longer protected:
            player.sendMessage("<RESURRECT> You are not protected from monsters and PKers at this time. ");
        } // else
    } // info()
    /**
     * Runs on every move, so protection ends only when the player moves after the period; a player
     * who stands still stays invulnerable.
     */
    @EventHandler
    public void PlayerMoveEventHandler(PlayerMoveEvent event)
    {
        Player player=event.getPlayer();
        Long timeNow=System.currentTimeMillis();
        // A missing entry (online before the plug-in was enabled) reads as 0L, as join stores; 0L
        // puts the last death at the epoch, so elapsed minutes are huge and protection is over.
        Long timeSinceLastDied=timeNow-dateMap.getOrDefault(player, 0L);
        Long minutesSinceLastDied=Math.abs(timeSinceLastDied/1000L/60L);
        // Whole minutes only, truncated: with 5 minutes, 299 s gives 4 and protection stays; it is
        // lifted on the first move once 5 whole minutes have passed.
        if((minutesSinceLastDied>=resurrectMinutes) && player.isInvulnerable())
        {
            player.setInvulnerable(false);
            player.setGlowing(false);
            player.sendMessage("<RESURRECT> Beware!  Your protection is now over. ");
        }
    } // PlayerMoveEventHandler()
    @EventHandler
    public void PlayerJoinEventHandler(PlayerJoinEvent event)
    {
        Player player=event.getPlayer();
        // Both flags are cleared on join and on quit, so protection never outlasts a disconnect.
        player.setInvulnerable(false);
        player.setGlowing(false);
        // Seeds 0L only when no entry exists, so a death time already recorded is kept.
        if(dateMap.get(player)==null) dateMap.put(player, 0L);
    } // PlayerJoinEventHandler()
    @EventHandler
    public void PlayerQuit(PlayerQuitEvent event)
    {
        Player player=event.getPlayer();
        player.setInvulnerable(false);
        player.setGlowing(false);
        // Dropping the entry releases the Player object; on rejoin the player starts again from
        // 0L.
        if(dateMap.get(player)!=null) dateMap.remove(player);
    } // PlayerQuit()
    @EventHandler
    public void PlayerDeathEventHandler(PlayerDeathEvent event)
    {
        if ((event.getEntity() instanceof Player))
        {
            Player player=event.getEntity().getPlayer();
            // The clock starts at death rather than respawn, so time on the death screen counts
            // toward the period.
            dateMap.put(player, System.currentTimeMillis());
            // The invulnerable flag is what move events, info and the damage handler test; glowing
            // only marks the player visibly.
            player.setInvulnerable(true);
            player.setGlowing(true);
            player.sendMessage("<RESURRECT>  Rest in peace, " + player.getName() + ".  You are protected from monsters and PKers for the next " + resurrectMinutes + " minutes.  You can turn this protection off at any time by issuing /PROTECT OFF . ");
        } // if
    } // PlayerDeathEventHandler()
    @EventHandler
    public void EntityDamageByEntityEventHandler(EntityDamageByEntityEvent event)
    {
        // Skips events that another handler has already cancelled.
        if (!event.isCancelled())
        {
            Entity attackingEntity = event.getDamager();
            if (attackingEntity instanceof Player)
            {
                Player attackingPlayer = (Player) attackingEntity;
                // Only the attacker's protection is checked here; damage aimed at a protected
                // player is left to invulnerability itself.
                if(attackingPlayer.isInvulnerable())
                { // only check if the 'attacker' is invulnerable:  +
                    Entity attackedEntity=event.getEntity();
                    if(attackedEntity instanceof Player)
                    {
                        event.setCancelled(true);
                        attackingPlayer.sendMessage("<RESURRECT> You may not attack other players while under protection yourself.  ");
                    }
                    else if((attackedEntity instanceof Creature) && !attack)
                    {
                        event.setCancelled(true);
                        attackingPlayer.sendMessage("<RESURRECT> You may not attack other creatures while under protection yourself.  ");
                    } // else if
                } // if
            } // if
        } // if
    } // EntityDamageByEntityEventHandler()
    private void doNothing()
    {
        
    }
} // MyPlugin
