/*
 * STAND-IN for the FBMC IVR web service and its generated Axis2 client stub. Only the members
 * that EDSA calls are here. The stub has a real Axis2 ServiceClient (so modules such as
 * addressing engage), but the two operations run here against the members kept in the data file
 * fbmc-ivr.txt (stubs/resources) instead of calling the FBMC service: validateUser checks a
 * member id and PIN, changePin sets an employee's PIN for the later calls of this JVM. Basic
 * credentials must match the file's credentials line, else the call fails as HTTP 401 would.
 */
package com.fbmc.webservice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;

public class IVRServiceStub extends org.apache.axis2.client.Stub {

	private static final String DEFAULT_ENDPOINT = "http://localhost:8092/IVRService";

	private static String[] credentials;
	private static List<String[]> members;

	public IVRServiceStub() throws AxisFault {
		this(DEFAULT_ENDPOINT);
	}

	/**
	 * The endpoint only goes into the client options, and neither validateUser nor changePin sends
	 * anything to it, so it has no effect on their answers; a generated Axis2 stub's operations
	 * post their SOAP request to this address.
	 */
	public IVRServiceStub(String targetEndpoint) throws AxisFault {
		_serviceClient = new ServiceClient();
		_serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
	}

	public ValidateUserResponse validateUser(ValidateUser validateUser) throws RemoteException {
		authenticate();
		ValidateUserResponse response = new ValidateUserResponse();
		response.validateUserResult = new UserData();
		synchronized (IVRServiceStub.class) {
			for (String[] member : members) {
				if (member[0].equals(validateUser.memberId) && Integer.parseInt(member[1]) == validateUser.pin) {
					UserData userData = response.validateUserResult;
					userData.employeeNumber = Integer.parseInt(member[2]);
					userData.clientCode = member[3];
					userData.firstName = member[4];
					userData.middleInitial = member[5];
					userData.lastName = member[6];
					userData.address1 = member[7];
					userData.address2 = member[8];
					userData.city = member[9];
					userData.state = member[10];
					userData.zip = member[11];
					userData.svcResult = new SvcResult(0, "Success");
					return response;
				}
			}
		}
		response.validateUserResult.svcResult = new SvcResult(1, "Invalid member id or pin");
		return response;
	}

	public ChangePinResponse changePin(ChangePin changePin) throws RemoteException {
		authenticate();
		ChangePinResponse response = new ChangePinResponse();
		synchronized (IVRServiceStub.class) {
			for (String[] member : members) {
				if (Integer.parseInt(member[2]) == changePin.employeeNumber) {
					member[1] = String.valueOf(changePin.pin);
					response.changePinResult = new SvcResult(0, "Pin is changed");
					return response;
				}
			}
		}
		response.changePinResult = new SvcResult(2, "Employee is not found");
		return response;
	}

	/**
	 * Loads the data file once, then checks the basic credentials of this stub against it.
	 */
	private void authenticate() throws AxisFault {
		synchronized (IVRServiceStub.class) {
			if (members == null) {
				List<String[]> lines = new ArrayList<String[]>();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						IVRServiceStub.class.getResourceAsStream("/fbmc-ivr.txt"), StandardCharsets.UTF_8))) {
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						String[] fields = line.split("\\|", -1);
						if (fields[0].equals("credentials")) {
							credentials = fields;
						} else if (fields[0].equals("member")) {
							lines.add(java.util.Arrays.copyOfRange(fields, 1, fields.length));
						}
					}
				} catch (Exception e) {
					throw new AxisFault("IVR data file fbmc-ivr.txt is not readable", e);
				}
				members = lines;
			}
		}
		Object authenticator = _serviceClient.getOptions().getProperty(HTTPConstants.AUTHENTICATE);
		if (!(authenticator instanceof HttpTransportProperties.Authenticator)
				|| !credentials[1].equals(((HttpTransportProperties.Authenticator) authenticator).getUsername())
				|| !credentials[2].equals(((HttpTransportProperties.Authenticator) authenticator).getPassword())) {
			throw new AxisFault("Transport error: 401 Error: Unauthorized");
		}
	}

	public static class ValidateUser {
		private String memberId;
		private int pin;

		public void setMemberId(String memberId) {
			this.memberId = memberId;
		}

		public void setPin(int pin) {
			this.pin = pin;
		}
	}

	public static class ValidateUserResponse {
		private UserData validateUserResult;

		public UserData getValidateUserResult() {
			return validateUserResult;
		}
	}

	public static class UserData {
		private SvcResult svcResult;
		private int employeeNumber;
		private String clientCode;
		private String firstName;
		private String lastName;
		private String middleInitial;
		private String address1;
		private String address2;
		private String city;
		private String state;
		private String zip;

		public SvcResult getSvcResult() {
			return svcResult;
		}

		public int getEmployeeNumber() {
			return employeeNumber;
		}

		public String getClientCode() {
			return clientCode;
		}

		public String getFirstName() {
			return firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public String getMiddleInitial() {
			return middleInitial;
		}

		public String getAddress1() {
			return address1;
		}

		public String getAddress2() {
			return address2;
		}

		public String getCity() {
			return city;
		}

		public String getState() {
			return state;
		}

		public String getZip() {
			return zip;
		}
	}

	public static class SvcResult {
		private final int code;
		private final String message;

		private SvcResult(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	public static class ChangePin {
		private int employeeNumber;
		private int pin;

		public void setEmployeeNumber(int employeeNumber) {
			this.employeeNumber = employeeNumber;
		}

		public void setPin(int pin) {
			this.pin = pin;
		}
	}

	public static class ChangePinResponse {
		private SvcResult changePinResult;

		public SvcResult getChangePinResult() {
			return changePinResult;
		}
	}
}
