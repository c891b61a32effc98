// Stand-in for PlaceholderAPI: keeps the registered expansions and answers /papi parse <player|me> <text...>.
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Expansions are kept and placeholders are replaced by this plug-in's own instance methods, unlike
 * PlaceholderAPI, where callers replace placeholders through the static
 * PlaceholderAPI.setPlaceholders.
 */
public class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-zA-Z0-9]+)_([^%]+)%");
    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this);
    }

    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
    }

    /** Each %identifier_params% is replaced by its expansion's answer, or left as it is. */
    public String setPlaceholders(Player player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            return false;
        }
        Player target = args[1].equalsIgnoreCase("me") && sender instanceof Player self
                ? self
                : Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage("Jugador no encontrado: " + args[1]);
            return true;
        }
        sender.sendMessage(setPlaceholders(target, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
