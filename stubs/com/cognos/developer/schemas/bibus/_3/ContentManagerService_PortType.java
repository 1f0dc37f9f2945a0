package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the report server's content manager port: the stand-in's reports are files, so it has no members. */
public interface ContentManagerService_PortType {
}
