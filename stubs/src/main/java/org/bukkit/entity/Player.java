// Stand-in for Bukkit's Player: prints each message it is sent with its name in front.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender
{
    public Player(String name)
    {
        super(name);
    }
    public String getName()
    {
        return name;
    }
    public Player getPlayer()
    {
        return this;
    }
    public void sendMessage(String message)
    {
        System.out.println(name + ": " + message);
    }
} // Player
