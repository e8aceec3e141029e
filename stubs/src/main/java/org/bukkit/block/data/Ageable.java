/* Stand-in for Bukkit's org.bukkit.block.data.Ageable: a growing block (crop) with its age and maximum age. */
package org.bukkit.block.data;

import org.bukkit.Material;

/**
 * Age is fixed here, with no setAge, unlike Bukkit's settable Ageable.
 */
public class Ageable extends BlockData {
    private final int maximumAge;
    private final int age;

    public Ageable(Material material, int age, int maximumAge) {
        super(material);
        if (age < 0 || age > maximumAge) {
            throw new IllegalArgumentException("Age " + age + " is not within 0.." + maximumAge);
        }
        this.maximumAge = maximumAge;
        this.age = age;
    }

    public int getAge() {
        return age;
    }

    public int getMaximumAge() {
        return maximumAge;
    }

    @Override
    public String toString() {
        return super.toString() + " (age " + age + "/" + maximumAge + ")";
    }
}
