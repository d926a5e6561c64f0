package de.elnobex.mampviewer;

/**
 * Created and held by the application for the whole process; no member of it is called yet.
 */
public class RegistrationManager {
}
