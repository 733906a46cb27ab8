package app.download;

/**
 * What a ModelProvider supplies.
 */
public class Model {
}
