/*
 * There is a single mode, STREAM, so the ordinal sent is always 0.
 */
package com.mivorio.dev651113.app913268;

/**
 * How tracks are played. The ordinal travels as the PLAYER_TYPE extra.
 */
enum PlayerType {
    STREAM
}
