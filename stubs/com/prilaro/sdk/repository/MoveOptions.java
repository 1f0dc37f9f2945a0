package com.prilaro.sdk.repository;

/** Stand-in for the host's options of moving an object to another parent: the store's move has none. */
public class MoveOptions {
}
