// Stand-in for Bukkit's JavaPlugin: the server hands it its description and itself, then enables it.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements CommandExecutor
{
    private Server server;
    private PluginDescriptionFile description;

    /**
     * Sets only server and description; Bukkit's plug-in also gets a loader, data folder and jar
     * file.
     */
    public final void init(Server server, PluginDescriptionFile description)
    {
        this.server=server;
        this.description=description;
    }
    public Server getServer()
    {
        return server;
    }
    public PluginDescriptionFile getDescription()
    {
        return description;
    }
    public void onEnable()
    {
    }
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        return false;
    }
} // JavaPlugin
