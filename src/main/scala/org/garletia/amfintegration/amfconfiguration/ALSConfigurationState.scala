package org.garletia.amfintegration.amfconfiguration

/**
 * Configuration of a workspace, handed to the additional-property plugins.
 */
class ALSConfigurationState
