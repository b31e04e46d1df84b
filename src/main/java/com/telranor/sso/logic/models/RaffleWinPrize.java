package com.telranor.sso.logic.models;

/**
 * Gson model of a raffle prize won, to show.
 */
public class RaffleWinPrize {
}
