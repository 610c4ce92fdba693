package im.common.rest;

/**
 * What a RestConnection gives back once it has sent its answer.
 */
public class RestResult {
}
