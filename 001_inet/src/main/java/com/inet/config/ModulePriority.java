package com.inet.config;

/**
 * The priority of a module, for example of its entry in the remote GUI.
 */
public class ModulePriority
{
}
