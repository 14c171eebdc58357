package com.privinor.allmrbigsongs;

/**
 * How the pages play their tracks.
 */
public enum PlayerType {
    STREAM
}
