// Stand-in for a Bukkit server: loads the plug-in jar named on its command line, enables it, and
// takes typed lines from standard input, one action a line, until input ends.
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server
{
    private final PluginManager pluginManager=new PluginManager();
    private final Map<String, Player> players=new HashMap<String, Player>();
    private final CommandSender console=System.out::println;
    private PluginDescriptionFile description=null;
    private JavaPlugin plugin=null;

    public static void main(String[] args) throws Exception
    {
        Server server=new Server();
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        Scanner in=new Scanner(System.in);
        while(in.hasNextLine())
        {
            try
            {
                server.handle(in.nextLine());
            }
            catch(RuntimeException oops)
            {
                System.out.println(oops);
            }
        } // while
    } // main()
    /**
     * Load the plug-in that the plugin.yml on this class loader names, and enable it.
     */
    public void load(ClassLoader loader) throws ReflectiveOperationException
    {
        description=new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        plugin=Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, description);
        plugin.onEnable();
    } // load()
    public PluginManager getPluginManager()
    {
        return pluginManager;
    }
    /**
     * Carry out one typed line.
     */
    public void handle(String line)
    {
        String[] words=line.trim().split("\\s+");
        if(words[0].startsWith("/"))
        {
            command(console, words);
        }
        else if(words.length>1 && words[1].startsWith("/"))
        {
            command(player(words[0]), Arrays.copyOfRange(words, 1, words.length));
        }
        else if(words.length==3 && words[0].equals("hit"))
        {
            hit(words[1], words[2]);
        }
        else if(words.length==2 && words[0].equals("join")) pluginManager.callEvent(new PlayerJoinEvent(player(words[1])));
        else if(words.length==2 && words[0].equals("quit")) pluginManager.callEvent(new PlayerQuitEvent(player(words[1])));
        else if(words.length==2 && words[0].equals("move")) pluginManager.callEvent(new PlayerMoveEvent(player(words[1])));
        else if(words.length==2 && words[0].equals("die")) pluginManager.callEvent(new PlayerDeathEvent(player(words[1])));
        else
        {
            System.out.println("Type one of: join NAME, quit NAME, move NAME, die NAME, hit ATTACKER TARGET (a name or zombie), NAME /COMMAND ARGS, /COMMAND ARGS");
        }
    } // handle()
    private void command(CommandSender sender, String[] words)
    {
        String label=words[0].substring(1);
        Map<String, Object> declared=description.getCommands().get(label.toLowerCase());
        if(declared==null)
        {
            sender.sendMessage("Unknown command");
        }
        else if(!plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length)))
        {
            sender.sendMessage(String.valueOf(declared.get("usage")).replace("<command>", label));
        }
    } // command()
    private void hit(String damagerName, String targetName)
    {
        Entity target=entity(targetName);
        // Invulnerability is the server's to honour: no damage and no event.
        if(target.isInvulnerable())
        {
            System.out.println(targetName + " is invulnerable and takes no damage");
            return;
        }
        EntityDamageByEntityEvent event=new EntityDamageByEntityEvent(entity(damagerName), target);
        pluginManager.callEvent(event);
        // The hit is only reported, and no health ever changes, unlike a real server, where an
        // uncancelled hit deals damage.
        System.out.println(event.isCancelled() ? "The hit is cancelled" : targetName + " takes damage");
    } // hit()
    private Entity entity(String name)
    {
        return name.equals("zombie") ? new Creature(name) : player(name);
    }
    private Player player(String name)
    {
        // Any name gets a Player made on first use and the same object afterwards, so its flags
        // persist; a real server has only players who are online.
        return players.computeIfAbsent(name, Player::new);
    }
} // Server
