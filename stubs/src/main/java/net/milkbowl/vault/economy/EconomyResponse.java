/* Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse: the outcome of a transaction. */
package net.milkbowl.vault.economy;

public class EconomyResponse {
}
