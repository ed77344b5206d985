/*
 * Base URL to which the screens append each request path.
 */
package company.service.society;

public class Contants {

   public static String path ="https://app-server.example/society_erp/api/";



}
