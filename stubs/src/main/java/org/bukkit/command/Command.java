// Stand-in for Bukkit's Command: the server hands one to onCommand, which reads nothing from it.
package org.bukkit.command;

public class Command
{
}
