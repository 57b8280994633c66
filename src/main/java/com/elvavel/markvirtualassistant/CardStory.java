package com.elvavel.markvirtualassistant;

/**
 * Card showing the text posted to Facebook: a Text card under its own tag.
 */
public class CardStory extends CardText {
}
