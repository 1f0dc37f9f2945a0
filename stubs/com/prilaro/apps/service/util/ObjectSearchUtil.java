package com.prilaro.apps.service.util;

/** Stand-in for the host's search helpers, which the project's search helpers extend. */
public class ObjectSearchUtil {
}
