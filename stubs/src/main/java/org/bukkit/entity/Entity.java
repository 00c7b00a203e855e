// Stand-in for Bukkit's Entity: prints its invulnerable and glowing state where it changes.
package org.bukkit.entity;

public class Entity
{
    final String name;
    private boolean invulnerable=false;
    private boolean glowing=false;

    Entity(String name)
    {
        this.name=name;
    }
    public boolean isInvulnerable()
    {
        return invulnerable;
    }
    public void setInvulnerable(boolean flag)
    {
        if(flag!=invulnerable) System.out.println(name + " invulnerable: " + flag);
        invulnerable=flag;
    }
    public void setGlowing(boolean flag)
    {
        if(flag!=glowing) System.out.println(name + " glowing: " + flag);
        glowing=flag;
    }
} // Entity
