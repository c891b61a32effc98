/*
 * Dispatches /ks by translating Spanish and English words into calls on one ShopCommand and one
 * ShopDirectoryCommand, built once in the constructor, stripping or reordering the first argument
 * on the way. Delivery-chest marking is handled here directly against DeliveryChestManager.
 * onCommand returns true on every path.
 */
package com.lanlaria.kelfushop.command;

import com.lanlaria.kelfushop.KelfuShop;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class KsCommand implements CommandExecutor {

    private final KelfuShop plugin;
    private final ShopCommand shopCommand;
    private final ShopDirectoryCommand directoryCommand;

    public KsCommand(KelfuShop plugin) {
        this.plugin = plugin;
        this.shopCommand = new ShopCommand(plugin);
        this.directoryCommand = new ShopDirectoryCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the first word is lowercased for matching; rest holds the remaining arguments with
        // their original case.
        String root = args[0].toLowerCase();
        String[] rest = Arrays.copyOfRange(args, 1, args.length);

        switch (root) {
            case "tienda", "crear", "create" -> {
                // "/ks tienda reload" forwards a bare reload, "/ks tienda entregas crear 5" drops
                // both leading words, and anything else passes rest, so "/ks crear buy" reaches
                // ShopCommand as ["buy"].
                if (rest.length == 0) { sendHelp(sender); return true; }
                if (rest[0].equalsIgnoreCase("reload")) return shopCommand.onCommand(sender, command, label, new String[]{"reload"});
                if (rest[0].equalsIgnoreCase("entregas") || rest[0].equalsIgnoreCase("delivery")) return handleDeliveries(sender, Arrays.copyOfRange(rest, 1, rest.length));
                return shopCommand.onCommand(sender, command, label, rest);
            }
            // The delegate gets a stand-alone Command named ksshops with the matching label, not
            // the /ks command.
            case "tiendas", "lista", "list" -> directoryCommand.onCommand(sender, commandFor("ksshops"), "ksshops", rest);
            // /kshop reads the shop first and the word second, so the two are swapped: /ks info 5
            // does what /ks 5 info does.
            case "info", "abrir", "open", "miembros", "members", "añadir", "add", "quitar", "remove", "producto", "product", "editar", "edit", "addproduct", "removeproduct", "stock", "dinero", "money", "efectivo", "cash" -> {
                // The clone leaves args untouched; "/ks stock 5 64" becomes ["5","stock","64"],
                // the word keeps its typed case, and a lone "/ks info" is forwarded unchanged as
                // ["info"].
                String[] forwarded = args.clone();
                // Reenvía <id> <subcomando> <resto...> a /kshop
                if (args.length > 1) { forwarded[0] = args[1]; forwarded[1] = args[0]; }
                directoryCommand.onCommand(sender, commandFor("kshop"), "kshop", forwarded);
            }
            case "entregas", "delivery" -> handleDeliveries(sender, rest);
            case "reload" -> shopCommand.onCommand(sender, command, label, new String[]{"reload"});
            case "ayuda", "help" -> sendHelp(sender);
            // Only an all-digit first word is forwarded; "-3" or "5a" get the help text.
            default -> {
                // /ks <id> ... -> /kshop <id> ...
                if (args[0].matches("\\d+")) directoryCommand.onCommand(sender, commandFor("kshop"), "kshop", args);
                else sendHelp(sender);
            }
        }
        return true;
    }

    /**
     * Shared by "/ks entregas ..." and "/ks tienda entregas ...", with args already starting at
     * crear, quitar or info.
     */
    private boolean handleDeliveries(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage(ChatColor.RED + "Este comando solo puede usarlo un jugador."); return true; }
        if (args.length < 1) { player.sendMessage(ChatColor.YELLOW + "/ks entregas <crear|quitar|info> <id>"); return true; }
        // Accepts a chest or trapped chest within 5 blocks; anything else stops here before the
        // subcommand is read.
        Block target = player.getTargetBlockExact(5);
        if (target == null || (target.getType() != Material.CHEST && target.getType() != Material.TRAPPED_CHEST)) { player.sendMessage(ChatColor.RED + "Mira a un cofre para gestionarlo."); return true; }
        // A delivery chest of another player, or one an admin marked, is only re-marked or
        // unmarked by an admin.
        boolean foreign = plugin.getDeliveryChestManager().isDeliveryChest(target) && !player.getUniqueId().equals(plugin.getDeliveryChestManager().getOwner(target)) && !player.hasPermission("kelfushop.admin");
        // An unmarked chest is never foreign, because isDeliveryChest is checked first; info is
        // not gated by foreign, so anyone can read a chest's shop id.
        switch (args[0].toLowerCase()) {
            case "crear", "create" -> {
                if (args.length < 2) { player.sendMessage(ChatColor.YELLOW + "/ks entregas crear <id>"); return true; }
                if (foreign) { player.sendMessage(ChatColor.RED + "Este cofre de entregas pertenece a otro jugador."); return true; }
                // The id must parse and name an existing shop before mark runs, and mark receives
                // the caller's UUID, also when an admin re-marks another player's chest.
                try { int id = Integer.parseInt(args[1]); if (plugin.getShopManager().getShop(id) == null) { player.sendMessage(ChatColor.RED + "No existe esa tienda."); return true; } plugin.getDeliveryChestManager().mark(target, id, player.getUniqueId()); player.sendMessage(ChatColor.GREEN + "Cofre de entregas creado para la tienda #" + id + "."); }
                catch (NumberFormatException ex) { player.sendMessage(ChatColor.RED + "El ID debe ser un número."); }
            }
            case "quitar", "remove" -> {
                if (foreign) { player.sendMessage(ChatColor.RED + "Este cofre de entregas pertenece a otro jugador."); return true; }
                // unmark runs and the success message is sent even when the chest was not a
                // delivery chest.
                plugin.getDeliveryChestManager().unmark(target); player.sendMessage(ChatColor.GREEN + "Cofre de entregas eliminado.");
            }
            case "info" -> { Integer id = plugin.getDeliveryChestManager().getShopId(target); player.sendMessage(id == null ? ChatColor.YELLOW + "No es un cofre de entregas." : ChatColor.GREEN + "Cofre de entregas de la tienda #" + id + "."); }
            default -> player.sendMessage(ChatColor.YELLOW + "/ks entregas <crear|quitar|info> <id>");
        }
        return true;
    }

    /**
     * Builds a new detached Command each call whose execute always returns false; it only carries
     * the name the delegate sees.
     */
    private Command commandFor(String name) {
        return new Command(name) { @Override public boolean execute(CommandSender sender, String commandLabel, String[] args) { return false; } };
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== KelfuShop ===");
        sender.sendMessage(ChatColor.YELLOW + "/ks tienda <buy|sell> " + ChatColor.GRAY + "Crear una tienda");
        sender.sendMessage(ChatColor.YELLOW + "/ks tiendas [página] " + ChatColor.GRAY + "Ver tiendas");
        sender.sendMessage(ChatColor.YELLOW + "/ks <id> <info|abrir|producto|stock|dinero|efectivo|miembros>");
        sender.sendMessage(ChatColor.YELLOW + "/ks entregas <id> " + ChatColor.GRAY + "Ver pedidos");
        sender.sendMessage(ChatColor.YELLOW + "/ks ayuda");
    }
}
