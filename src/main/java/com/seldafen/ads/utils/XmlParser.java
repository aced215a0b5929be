/*
 * Resolves slash-separated element paths such as /ads/ad[2]/title against a DOM tree, returning
 * matched nodes or their first child's text. The public methods split the path and seed the walk
 * with the document element or a given node. parseNode follows one match per step, while
 * parseNodeArray advances all matches together. Each segment is a child name compared
 * case-insensitively, with an optional one-based [n] index or [*] for every match.
 */
package com.seldafen.ads.utils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {
    /**
     * ad[2] gives ad, and a segment without a bracket is returned unchanged.
     */
    private static String getElementName(String elementPoint) {
        int mastFlag= elementPoint.indexOf("[");

        if(mastFlag== -1){
            return elementPoint;
        }else{
            return elementPoint.substring(0, mastFlag) ;
        }
    }

    /**
     * No bracket gives 1, [*] gives -1 and [3] gives 3; any other text makes Integer.parseInt
     * throw NumberFormatException.
     */
    private static int getElementNumber(String elementPoint) {
        int mastFlag = elementPoint.indexOf("[") ;
        String result = "1" ;

        if(mastFlag== -1){
            return 1 ;
        }else{
            result = elementPoint.substring(mastFlag + 1, elementPoint.indexOf("]"));
        }

        if(result.equals("*")){
            return -1 ;
        }else{
            return Integer.parseInt(result);
        }
    }

    /**
     * The path should begin with / and name the root. For example, /ads/ad/title splits to empty,
     * ads, ad and title, and starting at index 1 lets ads stand for the document element, whose
     * name is not checked.
     */
    public static ArrayList<Node> getNodeList(Document doc, String elementPath){
        String[] elementPoints = elementPath.split("/");

        Element rootNode = doc.getDocumentElement();
        ArrayList<Node> nodeList = new ArrayList<Node>() ;

        nodeList.add(rootNode) ;

        return parseNodeArray(nodeList, elementPoints, 1) ;
    }

    /**
     * Index 0 stands for rootNode itself, so ad/title and /title both look for title children of
     * rootNode.
     */
    public static ArrayList<Node> getNodeList(Node rootNode ,String elementPath){
        ArrayList<Node> nodeList ;
        String[] elementPoints = elementPath.split("/");
        nodeList = new ArrayList<Node>();

        nodeList.add(rootNode) ;

        return parseNodeArray(nodeList, elementPoints, 0);
    }

    public static String getNodeTextValue(Document doc,String elementPath){
        String[] elementPoints = elementPath.split("/");
        Element rootNode = (doc.getDocumentElement());

        return getNodeValue(parseNode(rootNode, elementPoints, 1));
    }

    public static String getNodeTextValue(Node rootNode,String elementPath){
        String[] elementPoints = elementPath.split("/");

        return getNodeValue(parseNode(rootNode, elementPoints, 0));
    }

    public static String[] getNodeTextValueArray(Document doc, String elementPath){
        String[] elementPoints = elementPath.split("/") ;
        String[] nodeValArray ;

        Element rootNode = doc.getDocumentElement();
        ArrayList<Node> nodeList = new ArrayList<Node>() ;

        nodeList.add(rootNode) ;

        nodeList = parseNodeArray(nodeList, elementPoints, 1) ;
        nodeValArray = new String[nodeList.size()] ;

        for(int i=0; i<nodeList.size(); i++){
            nodeValArray[i] = getNodeValue(nodeList.get(i)) ;
        }

        return nodeValArray ;
    }

    public static ArrayList<String> getNodeTextValueList(Node rootNode, String elementPath){
        ArrayList<Node> nodeList = getNodeList(rootNode, elementPath) ;
        ArrayList<String> slist = new ArrayList<String>() ;

        for(int i=0; i<nodeList.size(); i++){
            slist.add(getNodeValue(nodeList.get(i)));
        }

        return slist ;
    }

    /**
     * Only the first child is read: plain text content comes back, an element child gives null
     * under DOM rules, and text split across several nodes returns just the first piece.
     */
    private static String getNodeValue(Node node){
        if(node == null || node.getFirstChild() == null){
            return null;
        }

        return node.getFirstChild().getNodeValue() ;
    }

    /**
     * flag indexes the segment that node stands for, and at the last index node itself is the
     * result. Counting starts at 1, so [*] or [0] never matches and yields null here.
     */
    private static Node parseNode(Node node, String[] elementPoints, int flag){
        Node resultNode = node ;

        if(resultNode == null){
            return null ;
        }

        if(flag == elementPoints.length - 1){
            return resultNode;
        }

        String targetElementPoint = elementPoints[flag + 1];
        String targetNodeName = getElementName(targetElementPoint);
        int targetNodeNumber = getElementNumber(targetElementPoint);

        NodeList childNodes =  resultNode.getChildNodes() ;

        int count = 1 ;
        for(int i=0; i<childNodes.getLength(); i++){
            Node childNode = childNodes.item(i) ;

            if(childNode.getNodeName().equalsIgnoreCase(targetNodeName)){
                if(count == targetNodeNumber){
                    return parseNode(childNode, elementPoints, flag + 1);
                }
                count ++ ;
            }
        }

        return null ;
    }

    /**
     * [n] keeps at most the n-th match under each parent, and [*] or any index below 1 keeps them
     * all. The count restarts per parent, so ad[2] over two parents with three ad children each
     * yields two nodes. An empty step ends the recursion with an empty list.
     */
    private static ArrayList<Node> parseNodeArray(ArrayList<Node> nodeList, String[] elementPoints, int flag){

        ArrayList<Node> resultList = nodeList ;
        if(flag == elementPoints.length - 1){
            return resultList;
        }

        String targetElementPoint = elementPoints[flag+1] ;
        String targetNodeName = getElementName(targetElementPoint) ;
        int targetNodeNumber = getElementNumber(targetElementPoint) ;

        resultList = new ArrayList<Node>() ;

        for(Node currentNode: nodeList){
            NodeList childNodes = currentNode.getChildNodes();

            int count = 1 ;
            for(int i=0; i<childNodes.getLength(); i++){
                Node childNode = childNodes.item(i);

                if(childNode.getNodeName().equalsIgnoreCase(targetNodeName)){
                    if(targetNodeNumber > 0){
                        if(count == targetNodeNumber){
                            resultList.add(childNode) ;
                            break ;
                        }
                    }else{
                        resultList .add(childNode) ;
                    }

                    count ++ ;
                }

            }
        }

        if(resultList.size() > 0){
            return parseNodeArray(resultList, elementPoints, flag + 1) ;
        }

        return resultList ;
    }
}
