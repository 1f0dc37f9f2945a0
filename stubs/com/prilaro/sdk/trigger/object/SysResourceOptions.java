package com.prilaro.sdk.trigger.object;

import com.prilaro.sdk.repository.ResourceOptions;

/** Stand-in for the host's options of reading an object with system rights. */
public class SysResourceOptions extends ResourceOptions {
}
