/*
 * An empty holder class that declares no constants or members.
 */
package it.elsavio.ecommerce.eprice.utils;

public class Constants {
}
