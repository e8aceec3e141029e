/*
 * Turns one reward-chest configuration section into a RewardChest model holding a pick count, item
 * entries and command strings. The public entry point copies the section's three lists into a
 * plain map and hands that map to a parser. The parser fills the item and command lists that the
 * caller passes in. Enchantment maps on each item are read separately into name-to-level maps.
 * Entries that cannot be read are dropped. A chest that ends up with neither items nor commands is
 * reported as absent.
 */
package com.sydedex.minecraft.questcitizens.config;

import com.sydedex.minecraft.questcitizens.model.QuestModels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public final class RewardChestYamlParser {
    private RewardChestYamlParser() {
    }

    public static QuestModels.RewardChest parseRewardChestSection(ConfigurationSection chest, Logger log, String context) {
        if (chest == null) {
            return null;
        }
        // A missing pick-count defaults to 1, and zero or negative values are raised to 1. For
        // example, -3 becomes 1.
        int pickCount = Math.max(1, chest.getInt("pick-count", 1));
        // Wrapping the section lists in a map lets the map-based parser do the work; absent keys
        // arrive as null, which the parser treats as no entries.
        LinkedHashMap<String, Object> wrap = new LinkedHashMap<>();
        wrap.put("items", chest.getList("items"));
        wrap.put("command-rewards", chest.getList("command-rewards"));
        wrap.put("server-commands", chest.getList("server-commands"));
        List<QuestModels.RewardEntry> items = new ArrayList<>();
        List<String> cmds = new ArrayList<>();
        parseItemsAndCommandsFromMap(wrap, log, context, items, cmds);
        // A chest with no valid items and no commands returns null, the same result as a missing
        // section.
        if (items.isEmpty() && cmds.isEmpty()) {
            return null;
        }
        return new QuestModels.RewardChest(pickCount, items, cmds);
    }

    /**
     * Fills the caller's two lists in place. Commands from command-rewards come first, then those
     * from server-commands, both in config order, with null elements skipped.
     */
    private static void parseItemsAndCommandsFromMap(Map<?, ?> chestMap, Logger log, String context,
            List<QuestModels.RewardEntry> entries, List<String> commandRewards) {
        Object itemsObj = chestMap.get("items");
        List<?> itemsListRaw;
        if (itemsObj instanceof List<?> list) {
            itemsListRaw = list;
        } else if (itemsObj == null) {
            itemsListRaw = List.of();
        } else {
            log.warning(context + ": 'items' must be a list or omitted; treating as empty.");
            itemsListRaw = List.of();
        }

        Object commandsObj = chestMap.get("command-rewards");
        if (commandsObj instanceof List<?> cmds) {
            for (Object cmd : cmds) {
                if (cmd != null) {
                    commandRewards.add(cmd.toString());
                }
            }
        }
        Object serverCmdObj = chestMap.get("server-commands");
        if (serverCmdObj instanceof List<?> cmds) {
            for (Object cmd : cmds) {
                if (cmd != null) {
                    commandRewards.add(cmd.toString());
                }
            }
        }

        // Item entries that are not maps, lack a material, or name a material that matchMaterial
        // does not recognise are skipped. A non-numeric amount means 1, and numbers are truncated
        // then raised to at least 1, so 2.7 gives 2 and 0 gives 1.
        for (Object itemObj : itemsListRaw) {
            if (itemObj instanceof Map<?, ?> m) {
                Object matObj = m.get("material");
                Object amountObj = m.get("amount");
                if (matObj == null) {
                    continue;
                }
                Material mat = Material.matchMaterial(matObj.toString());
                int amount = 1;
                if (amountObj instanceof Number n) {
                    amount = Math.max(1, n.intValue());
                }
                if (mat == null) {
                    continue;
                }
                LinkedHashMap<String, Integer> enchantments = parseEnchantments(m.get("enchantments"));
                entries.add(new QuestModels.RewardEntry(mat, amount, enchantments));
            }
        }
    }

    /**
     * A value that is not a map gives an empty result. Keys keep their config order and are stored
     * as their string form without checking. Levels come from numbers or numeric strings and are
     * raised to at least 1: "3" gives 3 and -2 gives 1. A key whose value is a non-numeric string
     * such as "high" is dropped.
     */
    private static LinkedHashMap<String, Integer> parseEnchantments(Object raw) {
        LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
        if (!(raw instanceof Map<?, ?> map)) {
            return out;
        }
        for (Map.Entry<?, ?> en : map.entrySet()) {
            if (en.getKey() == null || en.getValue() == null) {
                continue;
            }
            int level = 1;
            if (en.getValue() instanceof Number n) {
                level = Math.max(1, n.intValue());
            } else {
                try {
                    level = Math.max(1, Integer.parseInt(en.getValue().toString()));
                } catch (NumberFormatException ignored) {
                    continue;
                }
            }
            out.put(en.getKey().toString(), level);
        }
        return out;
    }
}
