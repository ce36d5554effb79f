package org.garletia.amfintegration.amfconfiguration

/**
 * Definition of the kind of document being edited, handed to the additional-property plugins.
 */
class DocumentDefinition
