// Stand-in for Bukkit's Creature, such as a zombie.
package org.bukkit.entity;

public class Creature extends Entity
{
    public Creature(String name)
    {
        super(name);
    }
}
