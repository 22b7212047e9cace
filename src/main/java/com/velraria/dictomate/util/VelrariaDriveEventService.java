package com.velraria.dictomate.util;

/**
 * Base of GoogleDriveUtil; it adds nothing of its own.
 */
public class VelrariaDriveEventService {
}
