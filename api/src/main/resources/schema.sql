-- Tables lues par la requête de facturation simulée (ObrotoSimulatedBillingApi)
create table billing_subscription (
	id bigserial primary key,
	code varchar(255) not null unique,
	subscription_date timestamp
);

create table ct_simulated_charges (
	charge_code varchar(255) primary key,
	simulated boolean,
	simulation_quantity boolean,
	simulation_amount boolean
);

create table ct_simulated_operation (
	subscription varchar(255) not null,
	code varchar(255) not null,
	start_date timestamp,
	end_date timestamp,
	quantity numeric,
	amount_with_tax numeric,
	amount_without_tax numeric
);
